/*
 * Tests that declarative screens opened through UiScreenFactory draw with their theme's colours
 * and metrics, and that custom widgets get measured, placed, drawn and sent lifecycle and input
 * events. Each test opens a fullscreen screen on the shared Minecraft instance with open, renders
 * it into a new recording GuiGraphics with render, and inspects the returned call list, usually by
 * filtering fills for one exact colour. Theme tests check positions against the screen and card
 * padding. Custom widget tests read the event log that Probe writes, in order. cleanUp clears the
 * current screen after each test, so no test sees the previous one's screen.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.client.gui.screens.Screen;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.custom.CustomUiContext;
import net.galvalor.brecher_core.ui.custom.CustomUiWidget;
import net.galvalor.brecher_core.ui.layout.UiMeasureContext;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiTreeBuilder;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiComponentStyles;
import net.galvalor.brecher_core.ui.theme.UiMetrics;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 5 (themes) and 15 (custom widgets). */
class ThemeAndCustomWidgetTest {
    /**
     * Shared client; open reads mc.screen back, so each test only works with the screen it has
     * just opened.
     */
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void cleanUp() {
        // Clears the screen so the next test starts with none open.
        mc.setScreen(null);
    }

    /**
     * Wraps the tree in a spec titled "T" with the given theme and a fullscreen window, and
     * returns the screen the factory made current; the assertions treat the card's left edge as
     * the theme's screen padding.
     */
    private Screen open(UiTheme theme, UiTreeBuilder tree) {
        UiScreenFactory.open(UiScreenSpec.builder("T", tree).theme(theme)
                .window(UiWindowSpec.fullscreen().build()).build());
        return mc.screen;
    }

    /**
     * Renders one frame with the pointer at (-1, -1), above and left of the screen, and a partial
     * tick of 0, then returns every call the recording graphics captured.
     */
    private List<Call> render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(mc);
        screen.render(graphics, -1, -1, 0F);
        return graphics.calls();
    }

    /**
     * Compares the full ARGB value, alpha included, so a translucent token such as a shadow only
     * matches itself.
     */
    private static List<Call> fills(List<Call> calls, int color) {
        return calls.stream().filter(c -> c.kind().equals("fill") && c.color() == color).toList();
    }

    /**
     * Smallest x among the fills; when nothing matched, orElseThrow fails the test instead of
     * returning a default.
     */
    private static int left(List<Call> fills) {
        return fills.stream().mapToInt(Call::x).min().orElseThrow();
    }

    @Test
    void screenDrawsWithThePresetOrDerivedThemesColoursAndMetrics() {
        // The derived theme replaces every component colour and metric with distinct values, so
        // reading the wrong token shows up as a wrong colour or offset; screen padding (30, 40)
        // and card padding (6, 7) also differ between axes.
        UiTheme derived = UiThemes.RIFT_DARK.derive("derived")
                .components(new UiComponentStyles(0xFF101010, 0xFF202020, 0xFF303030, 0xFF404040,
                        0xFF505050, 0xFF606060, 0xFF707070, 0x80010203))
                .metrics(new UiMetrics(1, 2, 3, 4, 5, UiInsets.symmetric(30, 40), UiInsets.symmetric(6, 7),
                        12, 14, 16, 0, 2, 5, 5))
                .build();
        // The preset and the derived theme go through the same checks, so both must resolve
        // positions from their own metrics.
        for (UiTheme theme : List.of(UiThemes.PARCHMENT, derived)) {
            List<Call> calls = render(open(theme, c -> Ui.panel(Ui.text("hello"))));
            UiMetrics metrics = theme.metrics();
            UiInsets screen = metrics.screenPadding();
            // The card fill starts at the screen padding's left inset; the theme id labels the
            // failure message.
            assertEquals(screen.left(), left(fills(calls, theme.components().cardSurface())), theme.id());
            // The shadow is shifted right by the shadow size, so its leftmost fill is at padding
            // plus shadowSize.
            assertEquals(screen.left() + metrics.shadowSize(), left(fills(calls, theme.components().shadowColor())));
            // One outline call per unit of border width: a border width of 2 would mean two
            // outlines in the card border colour.
            assertEquals(metrics.borderWidth(), calls.stream().filter(c -> c.kind().equals("outline")
                    && c.color() == theme.components().cardBorder()).count());
            // The first text call is the panel's label, set in by screen padding plus card padding
            // on both axes.
            Call text = calls.stream().filter(c -> c.kind().equals("text")).findFirst().orElseThrow();
            assertEquals("hello", text.text());
            assertEquals(theme.typography().bodyColor(), text.color());
            assertEquals(screen.left() + metrics.cardPadding().left(), text.x());
            assertEquals(screen.top() + metrics.cardPadding().top(), text.y());
        }
        // A derived theme's select popup follows its new components.
        assertEquals(0xFF404040, derived.component(UiComponentKind.SELECT_POPUP).normal());
    }

    @Test
    void flatElevationDrawsPanelsOnTheControlSurfaceWithoutShadow() {
        // The flat preset draws panels on the control surface; the test requires that no fill uses
        // the card surface or the shadow colour.
        UiTheme flat = UiThemes.PARCHMENT_FLAT;
        List<Call> calls = render(open(flat, c -> Ui.panel(Ui.text("hello"))));
        assertFalse(fills(calls, flat.components().controlSurface()).isEmpty());
        assertTrue(fills(calls, flat.components().cardSurface()).isEmpty());
        assertTrue(fills(calls, flat.components().shadowColor()).isEmpty());
    }

    @Test
    void idleSliderKnobUsesTheNormalToken() {
        UiTheme theme = UiThemes.RIFT_DARK;
        // The slider sits at 5 on a 0..10 range and is never dragged, so its knob must use
        // SLIDER's normal token and never the pressed one.
        List<Call> calls = render(open(theme, c -> Ui.column(Ui.button(UiKey.of("b"), "B", () -> { }),
                Ui.slider(UiKey.of("s"), 0, 10, 1, 5, v -> { }))));
        assertFalse(fills(calls, theme.component(UiComponentKind.SLIDER).normal()).isEmpty());
        assertTrue(fills(calls, theme.component(UiComponentKind.SLIDER).pressed()).isEmpty());
    }

    @Test
    void switchingThemeAtRuntimeRedrawsWithTheNewThemesColoursAndPadding() {
        UiTheme next = UiThemes.PARCHMENT;
        // The Switch button calls setTheme on the builder's context, so the theme change starts
        // from inside the screen.
        Screen screen = open(UiThemes.RIFT_DARK, c -> Ui.column(Ui.panel(Ui.text("hello")),
                Ui.button(UiKey.of("switch"), "Switch", () -> c.setTheme(next))));
        // The key 257 press must reach the Switch button and run its action; tick then lets the
        // screen apply the new theme before the render.
        screen.keyPressed(257, 0, 0);
        screen.tick();
        List<Call> calls = render(screen);
        // After the switch the card sits at PARCHMENT's left padding, and no fill keeps
        // RIFT_DARK's card surface.
        assertEquals(next.metrics().screenPadding().left(), left(fills(calls, next.components().cardSurface())));
        assertTrue(fills(calls, UiThemes.RIFT_DARK.components().cardSurface()).isEmpty());
    }

    /** Records its lifecycle and input; draws a fill and a label through UiGraphics. */
    private static class Probe implements CustomUiWidget {
        /**
         * Log shared with the test, which asserts on the exact order of entries.
         */
        private final List<String> events;
        /**
         * Drawn as the widget's text and used in lifecycle entries; onRefresh logs the
         * replacement's label, not this one.
         */
        private final String label;

        Probe(List<String> events, String label) {
            this.events = events;
            this.label = label;
        }

        @Override
        public UiMeasuredSize measure(UiMeasureContext context) {
            // Fixed 40 by 20 size; the test checks that the drawn fill has exactly these
            // dimensions.
            return new UiMeasuredSize(40, 20);
        }

        @Override
        public void render(CustomUiContext context) {
            // Pure green fill over the whole bounds; the tests find the widget's placement by
            // filtering fills for this colour.
            context.graphics().fill(context.bounds(), 0xFF00FF00);
            // Label at the bounds' top-left corner, drawn straight after the fill, which the test
            // checks through call adjacency.
            context.graphics().text(label, context.bounds().x(), context.bounds().y(), 0xFFFFFFFF, false);
        }

        @Override
        public boolean focusable() {
            // Focusable, so a click gives it focus, which shows up as "focus true" after the click
            // entry.
            return true;
        }

        @Override
        public void onAttach(CustomUiContext context) {
            events.add("attach " + label);
        }

        @Override
        public void onRefresh(CustomUiWidget replacement) {
            // Logs the new instance's label while this instance stays in the tree; the cast holds
            // because these tests only refresh a Probe with a Probe.
            events.add("refresh " + ((Probe) replacement).label);
        }

        @Override
        public void onClose() {
            events.add("close " + label);
        }

        @Override
        public void focusChanged(CustomUiContext context, boolean focused) {
            events.add("focus " + focused);
        }

        @Override
        public boolean mouseClicked(CustomUiContext context, double x, double y, int button) {
            events.add("click " + button);
            return true;
        }

        @Override
        public boolean mouseDragged(CustomUiContext context, double x, double y, int button, double dx, double dy) {
            events.add("drag " + button);
            return true;
        }

        @Override
        public boolean mouseScrolled(CustomUiContext context, double x, double y, double sx, double sy) {
            events.add("scroll " + sy);
            return true;
        }

        @Override
        public boolean mouseReleased(CustomUiContext context, double x, double y, int button) {
            events.add("release " + button);
            return true;
        }

        @Override
        public boolean keyPressed(CustomUiContext context, int keyCode, int scanCode, int modifiers) {
            events.add("key " + keyCode);
            // Consumes every key except 258, so that press goes on to the screen, which then takes
            // focus off the widget.
            return keyCode != 258;
        }

        @Override
        public boolean charTyped(CustomUiContext context, char codePoint, int modifiers) {
            events.add("char " + codePoint);
            return true;
        }
    }

    /**
     * A button above a row holding the probe gives the screen a second focusable target and a text
     * call to compare the widget's position with.
     */
    private static UiNode probeScreen(List<String> events, String label) {
        return Ui.column(Ui.button(UiKey.of("other"), "Other", () -> {}),
                Ui.row(Ui.customWidget(UiKey.of("probe"), new Probe(events, label))));
    }

    @Test
    void customWidgetIsMeasuredPlacedDrawnAndGetsFocusMouseAndKeys() {
        List<String> events = new ArrayList<>();
        Screen screen = open(UiThemes.RIFT_DARK, c -> probeScreen(events, "cw"));
        List<Call> calls = render(screen);
        // The first green fill gives the widget's bounds for every later coordinate.
        Call fill = fills(calls, 0xFF00FF00).getFirst();
        Call other = calls.stream().filter(c -> c.kind().equals("text") && c.text().equals("Other")).findFirst().orElseThrow();
        assertEquals(List.of(40, 20), List.of(fill.x2() - fill.x(), fill.y2() - fill.y()));
        assertTrue(fill.y() > other.y(), "placed below the button");
        // The label must be the very next call and a scissor the call just before the fill, so the
        // widget's drawing is clipped to its bounds.
        Call label = calls.get(calls.indexOf(fill) + 1);
        assertEquals(List.of("text", "cw", fill.x(), fill.y()), List.of(label.kind(), label.text(), label.x(), label.y()));
        assertEquals("scissor", calls.get(calls.indexOf(fill) - 1).kind());
        assertEquals(List.of("attach cw"), events);

        // A click 5 pixels inside the widget; the widget logs the click, then receives focus.
        screen.mouseClicked(fill.x() + 5, fill.y() + 5, 0);
        // Drag and release reach the pressed widget even off its bounds.
        screen.mouseDragged(fill.x() + 90, fill.y() + 5, 0, 85, 0);
        screen.mouseReleased(fill.x() + 90, fill.y() + 5, 0);
        screen.mouseScrolled(fill.x() + 5, fill.y() + 5, 0, -1);
        // Key and char events go to the focused widget and are logged in order.
        screen.keyPressed(65, 0, 0);
        screen.charTyped('z', 0);
        assertEquals(List.of("attach cw", "click 0", "focus true", "drag 0", "release 0", "scroll -1.0",
                "key 65", "char z"), events);
        // Cleared so only the events from the 258 press are checked; the focus loss is applied by
        // the following tick.
        events.clear();
        screen.keyPressed(258, 0, 0);
        screen.tick();
        assertEquals(List.of("key 258", "focus false"), events);
    }

    @Test
    void aFocusedWidgetReplacedByAnotherClassHandsItsFocusToTheNewOne() {
        List<String> events = new ArrayList<>();
        // A one-element array lets the builder lambda read a flag the test flips later.
        boolean[] swapped = {false};
        DeclarativeScreen screen = (DeclarativeScreen) open(UiThemes.RIFT_DARK, c -> Ui.column(Ui.customWidget(
                UiKey.of("probe"), swapped[0] ? new Probe(events, "two") { } : new Probe(events, "one"))));
        Call fill = fills(render(screen), 0xFF00FF00).getFirst();
        // The click gives "one" focus; clearing the log leaves only the swap's events.
        screen.mouseClicked(fill.x() + 5, fill.y() + 5, 0);
        events.clear();
        swapped[0] = true;
        // invalidate marks the tree for a rebuild; tick runs it and the render follows.
        screen.host().controller().invalidate();
        screen.tick();
        render(screen);
        // The old widget closes, the new one attaches and then takes over the focus.
        assertEquals(List.of("close one", "attach two", "focus true"), events);
    }

    @Test
    void rebuildRefreshesTheRetainedWidgetAndRemovalClosesIt() {
        List<String> events = new ArrayList<>();
        // Holders the builder reads on each rebuild, so the test can change the label and remove
        // the widget.
        String[] label = {"one"};
        boolean[] shown = {true};
        DeclarativeScreen screen = (DeclarativeScreen) open(UiThemes.RIFT_DARK,
                c -> shown[0] ? probeScreen(events, label[0]) : Ui.text("gone"));
        render(screen);
        // Same class and same key, so the rebuild keeps the first instance and passes the new one
        // to onRefresh.
        label[0] = "two";
        screen.host().controller().invalidate();
        screen.tick();
        List<Call> calls = render(screen);
        // The first instance is kept and still draws; it was told about the replacement.
        assertTrue(calls.stream().anyMatch(c -> c.kind().equals("text") && c.text().equals("one")));
        // With the probe gone from the tree, the kept instance is closed and logs its original
        // label, "one".
        shown[0] = false;
        screen.host().controller().invalidate();
        screen.tick();
        render(screen);
        assertEquals(List.of("attach one", "refresh two", "close one"), events);
    }
}
