/*
 * Opens declarative screens through UiScreenFactory with a fixed tree on a fullscreen window, lets
 * each test adjust the builder, and drives the result with key, character, mouse and tick calls.
 * Node positions come from the host's layout through a depth-first search by key. Rendered output
 * is read from a fresh GuiGraphics per frame, filtered to text or tooltip calls. The tests cover
 * every control's callback, tab order, scrolling focus into view, shortcuts, commits before button
 * actions, wheel routing, tooltips and returning with ESCAPE.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNumberRange;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.screen.UiOverflow;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWheelPaginationSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 6: a declarative screen opened through UiScreenFactory, driven as the game would. */
class DeclarativeScreenTest {
    private static final int TAB = 258;
    private static final int ENTER = 257;
    private static final int BACKSPACE = 259;
    private static final int ESCAPE = 256;
    private static final int KEY_K = 75;
    private static final int KEY_S = 83;
    /**
     * Modifier bit sent with KEY_S and KEY_K to hold Control.
     */
    private static final int GLFW_MOD_CONTROL = 2;

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Callbacks append here, and assertions compare the whole list, so both the order and the
     * count of reports matter.
     */
    private final List<String> log = new ArrayList<>();

    @AfterEach
    void closeScreens() {
        mc.setScreen(null);
    }

    @Test
    void eachControlReportsItsNewValue() {
        DeclarativeScreen s = open(Ui.row(
                Ui.column(
                        Ui.button(k("btn"), "Go", () -> log.add("button")),
                        Ui.toggle(k("tog"), "Sound", false, v -> log.add("toggle=" + v)),
                        Ui.checkbox(k("chk"), "Agree", false, v -> log.add("check=" + v)),
                        Ui.radioGroup(k("radio"), List.of(UiOption.of("a"), UiOption.of("b")), "a",
                                v -> log.add("radio=" + v)),
                        Ui.select(k("sel"), List.of(UiOption.of("x"), UiOption.of("y"), UiOption.of("z")),
                                "x", v -> log.add("select=" + v)),
                        Ui.slider(k("sl"), 0, 10, 1, 0, v -> log.add("slider=" + v))),
                Ui.column(
                        Ui.textField(k("tf"), "", "name", v -> log.add("field=" + v)),
                        Ui.textArea(k("ta"), "", Component.literal("notes"), 100, v -> log.add("area=" + v)),
                        Ui.numberField(k("num"), 5, new UiNumberRange(0, 10, 1), v -> log.add("number=" + v)),
                        Ui.keybindField(k("kb"), (UiKeyChord) null, v -> log.add("keybind=" + v)),
                        Ui.tabs(k("tabs"), List.of("One", "Two"), "One", v -> log.add("tab=" + v)),
                        Ui.selectableList(k("list"), "r1", v -> log.add("list=" + v),
                                Ui.text("Row 1").withKey(k("r1")), Ui.text("Row 2").withKey(k("r2"))))),
                b -> b);
        // The text drawn before any input; for example, the toggle draws "options.off Sound" and
        // the checkbox draws "[ ] Agree".
        assertTrue(drawn(s, 0, 0).containsAll(List.of("Go", "options.off Sound", "[ ] Agree", "(•) a",
                "( ) b", "x", "name", "notes", "5", "Unbound", "One", "Two", "Row 1", "Row 2")));

        click(s, "btn", 0.5);
        click(s, "tog", 0.5);
        click(s, "chk", 0.5);
        // Three quarters of the way down the radio group lands on its second option, b.
        click(s, "radio", 0.75);
        click(s, "sel", 0.5);
        assertTrue(drawn(s, 0, 0).containsAll(List.of("y", "z")), "the dropdown lists its options");
        UiRect select = box(s, "sel");
        // The open dropdown lists x, y and z below the box; 2.5 box heights under its bottom is
        // the middle of the third row when rows match the box height, which selects z.
        s.mouseClicked(select.x() + 5, select.bottom() + select.height() * 2.5, 0);

        UiRect slider = box(s, "sl");
        s.mouseClicked(slider.x() + 4, slider.y() + 5, 0);
        // Dragging to 0.68 of the track, taken as starting 4 pixels in and 8 pixels narrower,
        // gives 6.8 on a 0 to 10 range, which the step of 1 rounds to 7.
        s.mouseDragged(slider.x() + 4 + (slider.width() - 8) * 0.68, slider.y() + 5, 0, 50, 0);
        s.mouseReleased(slider.x() + 80, slider.y() + 5, 0);

        click(s, "tf", 0.5);
        // Text fields report after each character, hence "field=h" then "field=hi".
        type(s, "hi");
        click(s, "ta", 0.5);
        type(s, "ok");

        click(s, "num", 0.5);
        s.keyPressed(BACKSPACE, 0, 0);
        type(s, "42");
        assertFalse(log.stream().anyMatch(entry -> entry.startsWith("number")), "typing does not commit");
        // Enter commits 42, which the range 0 to 10 clamps to 10.
        s.keyPressed(ENTER, 0, 0);
        s.keyPressed(BACKSPACE, 0, 0);
        s.keyPressed(BACKSPACE, 0, 0);
        type(s, "x");
        // "x" does not parse, so Enter restores the committed 10 and reports nothing.
        s.keyPressed(ENTER, 0, 0);
        assertTrue(drawn(s, 0, 0).contains("10"), "unparsable text reverts to the committed value");

        click(s, "kb", 0.5);
        // Control+K is captured as a keyboard chord with the CONTROL modifier.
        s.keyPressed(KEY_K, 0, GLFW_MOD_CONTROL);

        GuiGraphics.Call two = call(s, "Two", 0, 0);
        // The tab labels are found by their drawn text and then clicked 2 pixels inside.
        s.mouseClicked(two.x() + 2, two.y() + 2, 0);
        click(s, "r2", 0.5);

        assertEquals(List.of("button", "toggle=true", "check=true", "radio=b", "select=z", "slider=7.0",
                "field=h", "field=hi", "area=o", "area=ok", "number=10.0",
                "keybind=" + Optional.of(UiKeyChord.keyboard(KEY_K, UiKeyChord.CONTROL)),
                "tab=Two", "list=r2"), log);
    }

    @Test
    void tabFollowsExplicitTabOrderAndCountsOnlyImplicitOnes() {
        // a has an explicit 2; b, c, d count 0, 1, 2. Ties keep build order, so the order is b c a d.
        DeclarativeScreen s = open(Ui.column(button("a").tabOrder(2), button("b"), button("c"), button("d")),
                b -> b);
        List<String> visited = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            s.keyPressed(TAB, 0, 0);
            visited.add(focused(s).getMessage().getString());
        }
        // The first TAB lands on d, which means focus starts on a, and the cycle wraps from d to
        // b.
        assertEquals(List.of("d", "b", "c", "a"), visited);
    }

    @Test
    void focusTabbedBelowTheFoldStaysAfterTheRevealScroll() {
        DeclarativeScreen s = open(Ui.column(Ui.scroll(k("pane"),
                Ui.column(button("a"), button("b"), button("c"), button("d")))
                .size(UiSizeConstraints.fixed(120, 45))), b -> b);
        s.tick();
        for (String next : List.of("b", "c", "d")) {
            s.keyPressed(TAB, 0, 0);
            // The reveal scroll happens on tick; focus must stay on the tabbed button afterwards,
            // and its bottom must be inside the 45-pixel pane.
            s.tick();
            assertEquals(next, focused(s).getMessage().getString());
            assertTrue(focused(s).getBottom() <= box(s, "pane").bottom(), next + " scrolled into view");
        }
    }

    @Test
    void keyboardAndMouseShortcutsActivateTheirWidget() {
        DeclarativeScreen s = open(Ui.column(
                Ui.textField(k("tf"), "", "name", v -> log.add("field=" + v)),
                button("save").shortcut(UiKeyChord.keyboard(KEY_S, UiKeyChord.CONTROL)),
                button("undo").shortcut(UiKeyChord.mouse(3))), b -> b);
        // The text field, focused on open, takes Control+S itself, so the shortcut returns false.
        assertFalse(s.keyPressed(KEY_S, 0, GLFW_MOD_CONTROL), "no shortcut while a text field has focus");
        s.keyPressed(TAB, 0, 0);
        // Once TAB moves focus off the field, the same chord triggers save; the mouse shortcut
        // fires at whatever position is given.
        assertTrue(s.keyPressed(KEY_S, 0, GLFW_MOD_CONTROL));
        assertTrue(s.mouseClicked(400, 200, 3));
        assertEquals(List.of("save", "undo"), log);
    }

    @Test
    void buttonActionSeesTheNumberTypedBeforeIt() {
        double[] model = {5};
        DeclarativeScreen s = open(Ui.column(
                Ui.numberField(k("num"), 5, new UiNumberRange(0, 100, 1), v -> model[0] = v),
                Ui.button(k("save"), "Save", () -> log.add("saved " + model[0]))), b -> b);
        click(s, "num", 0.5);
        s.keyPressed(BACKSPACE, 0, 0);
        type(s, "42");
        // Clicking Save commits the typed 42 first, so the action reads 42.0 rather than 5.
        click(s, "save", 0.5);
        assertEquals(List.of("saved 42.0"), log);
    }

    @Test
    void wheelScrollsInnermostScrollDragMovesItsBarAndPaginationTurnsPages() {
        int[] page = {0};
        UiNode inner = Ui.scroll(k("inner"), true, true, Ui.column(Ui.spacer(1, 20), Ui.text("Inner"), Ui.spacer(300, 200)))
                .size(UiSizeConstraints.fixed(100, 50));
        DeclarativeScreen s = open(Ui.row(
                Ui.scroll(k("outer"), Ui.column(Ui.text("Outer"), inner, Ui.spacer(10, 300)))
                        .size(UiSizeConstraints.fixed(200, 120)),
                Ui.text("Pages")), b -> b
                .window(UiWindowSpec.fullscreen().overflow(UiOverflow.CLIP).build())
                .wheelPagination(UiWheelPaginationSpec.of(() -> page[0], () -> 3, p -> page[0] = p)));
        GuiGraphics.Call outer = call(s, "Outer", 0, 0);
        GuiGraphics.Call before = call(s, "Inner", 0, 0);
        // The viewport is the inner scroll's content bounds, where the wheel and the bar presses
        // below are aimed.
        UiRect viewport = s.host().layout().contentBounds(find(s.host().tree(), k("inner")));

        assertTrue(s.mouseScrolled(viewport.x() + 20, viewport.y() + 20, 0, -1));
        GuiGraphics.Call wheeled = call(s, "Inner", 0, 0);
        // One wheel step down moves the inner content up 14 pixels and leaves x alone.
        assertEquals(List.of(before.x(), before.y() - 14), List.of(wheeled.x(), wheeled.y()));
        assertEquals(outer.y(), call(s, "Outer", 0, 0).y(), "the outer scroll stays");

        // The horizontal bar runs along the bottom edge; dragging it must not scroll vertically.
        assertTrue(s.mouseClicked(viewport.x() + 1, viewport.bottom() - 2, 0));
        s.mouseDragged(viewport.x() + 21, viewport.bottom() - 2, 0, 20, 0);
        s.mouseReleased(viewport.x() + 21, viewport.bottom() - 2, 0);
        GuiGraphics.Call dragged = call(s, "Inner", 0, 0);
        assertEquals(wheeled.y(), dragged.y());
        // Dragging the bar 20 pixels right shifts the content left, and the pagination page stays
        // 0.
        assertTrue(dragged.x() < wheeled.x(), "dragging the horizontal bar scrolls sideways");
        assertEquals(0, page[0]);

        GuiGraphics.Call pages = call(s, "Pages", 0, 0);
        // Over text that no scroll covers, the wheel turns the page from 0 to 1 through the
        // pagination spec.
        assertTrue(s.mouseScrolled(pages.x() + 2, pages.y() + 2, 0, -1));
        assertEquals(1, page[0]);
    }

    @Test
    void wheelOverAnOverlayLeavesTheScrollAreaItCoversAlone() {
        DeclarativeScreen s = open(Ui.stack(
                Ui.scroll(k("under"), Ui.spacer(100, 300)).size(UiSizeConstraints.fixed(100, 80)),
                Ui.panel(Ui.text("Over"))), b -> b);
        GuiGraphics.Call over = call(s, "Over", 0, 0);
        // The panel is stacked over the scroll, so the wheel over it leaves the scroll at 0.
        s.mouseScrolled(over.x() + 2, over.y() + 2, 0, -1);
        assertEquals(0.0, s.host().requiredState(k("under")).scrollOffset());
        UiRect under = box(s, "under");
        // Near the scroll's bottom edge, outside the panel, one wheel step scrolls 14 pixels.
        s.mouseScrolled(under.x() + 20, under.bottom() - 10, 0, -1);
        assertEquals(14.0, s.host().requiredState(k("under")).scrollOffset(), "beside the overlay it scrolls");
    }

    @Test
    void tooltipShowsOnHoverAndEscapeReturnsToThePreviousScreen() {
        DeclarativeScreen home = open(Ui.text("Home"), b -> b);
        DeclarativeScreen child = open(Ui.column(Ui.text("Hint").tooltip("Saves it")), b -> b);
        GuiGraphics.Call hint = call(child, "Hint", 0, 0);
        // At 0, 0 nothing is hovered, so there is no tooltip; 2 pixels inside the hint's text
        // shows it.
        assertEquals(List.of(), tooltips(child, 0, 0));
        assertEquals(List.of("Saves it"), tooltips(child, hint.x() + 2, hint.y() + 2));

        // ESCAPE returns to home, which was the current screen when child opened.
        assertTrue(child.keyPressed(ESCAPE, 0, 0));
        assertSame(home, mc.screen);
        assertTrue(drawn(home, 0, 0).contains("Home"));
    }

    private DeclarativeScreen open(UiNode tree, UnaryOperator<UiScreenSpec.Builder> spec) {
        UiScreenFactory.open(spec.apply(UiScreenSpec.builder("Test", controller -> tree)
                .window(UiWindowSpec.fullscreen().build())).build());
        // The factory is expected to make the new screen current; the cast fails if that screen is
        // not a DeclarativeScreen.
        return (DeclarativeScreen) mc.screen;
    }

    private UiNode button(String name) {
        return Ui.button(k(name), name, () -> log.add(name));
    }

    private static UiKey k(String name) {
        return UiKey.of(name);
    }

    private static UiNode find(UiNode node, UiKey key) {
        // Searches depth-first in child order and returns the first node with the key, or null
        // when no node has it.
        if (node.key().filter(key::equals).isPresent()) {
            return node;
        }
        return node.children().stream().map(child -> find(child, key))
                .filter(found -> found != null).findFirst().orElse(null);
    }

    private static UiRect box(DeclarativeScreen s, String key) {
        return s.host().layout().bounds(find(s.host().tree(), k(key)));
    }

    /** Left click at the horizontal centre of the node, at the given fraction of its height. */
    private static void click(DeclarativeScreen s, String key, double down) {
        UiRect r = box(s, key);
        // The press must be consumed; the key is used as the failure message.
        assertTrue(s.mouseClicked(r.x() + r.width() / 2.0, r.y() + r.height() * down, 0), key);
        s.mouseReleased(r.x() + r.width() / 2.0, r.y() + r.height() * down, 0);
    }

    private static void type(DeclarativeScreen s, String text) {
        // One charTyped call per character, as typing would produce.
        text.chars().forEach(c -> s.charTyped((char) c, 0));
    }

    private static AbstractWidget focused(DeclarativeScreen s) {
        return (AbstractWidget) s.getFocused();
    }

    private List<GuiGraphics.Call> render(DeclarativeScreen s, int mouseX, int mouseY) {
        // A fresh graphics object per render, so calls from earlier frames are not mixed in.
        GuiGraphics graphics = new GuiGraphics(mc);
        s.render(graphics, mouseX, mouseY, 0);
        return graphics.calls();
    }

    private List<String> drawn(DeclarativeScreen s, int mouseX, int mouseY) {
        return render(s, mouseX, mouseY).stream().filter(c -> c.kind().equals("text"))
                .map(GuiGraphics.Call::text).toList();
    }

    private List<String> tooltips(DeclarativeScreen s, int mouseX, int mouseY) {
        return render(s, mouseX, mouseY).stream().filter(c -> c.kind().equals("tooltip"))
                .map(GuiGraphics.Call::text).toList();
    }

    private GuiGraphics.Call call(DeclarativeScreen s, String text, int mouseX, int mouseY) {
        // Takes the first text call with exactly this text and throws when that text was not
        // drawn.
        return render(s, mouseX, mouseY).stream()
                .filter(c -> c.kind().equals("text") && c.text().equals(text)).findFirst().orElseThrow();
    }
}
