/*
 * Drives declarative screens through the client entry points: UiScreenFactory.open, a UiNavigator
 * stack, modals opened from a controller, timed announcements and screens rebuilt from a
 * UiModelHandle. Input goes in as key codes, typed characters, clicks and scrolls on the screen
 * object. Results are read back from mc.screen, the focused widget, recorded draw calls and the
 * narrator's spoken list. Clicks aim one pixel inside a label's recorded text position, so they
 * reach the widget that draws that label. Several changes take effect only on tick(), which the
 * tests call before checking, and cleanUp closes whatever screen is left.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.GameNarrator.Utterance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.layout.UiLayoutEngine;
import net.galvalor.brecher_core.ui.screen.ModalDismissPolicy;
import net.galvalor.brecher_core.ui.screen.PreviousScreenBehavior;
import net.galvalor.brecher_core.ui.screen.UiAnnouncementSpec;
import net.galvalor.brecher_core.ui.screen.UiModalSpec;
import net.galvalor.brecher_core.ui.screen.UiModelHandle;
import net.galvalor.brecher_core.ui.screen.UiNarrationPolicy;
import net.galvalor.brecher_core.ui.screen.UiNavigator;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiTreeBuilder;
import net.galvalor.brecher_core.ui.screen.UiWindowSize;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.state.UiReconciler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 7 (navigator), 8 (modals and announcements) and 9 (model-driven screens). */
class ScreenFlowsTest {
    /**
     * Escape pops a navigator route, dismisses a dismissible modal or is consumed by an
     * explicit-only one.
     */
    private static final int ESCAPE = 256;
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void cleanUp() {
        mc.setScreen(null);
    }

    private static UiScreenSpec.Builder builder(String title, UiTreeBuilder tree) {
        // Every spec built here gets a fullscreen window; only the modal tests give their modal a
        // dialog window.
        return UiScreenSpec.builder(title, tree).window(UiWindowSpec.fullscreen().build());
    }

    private static UiScreenSpec spec(String title) {
        // Title and only text are the same string, so shown() and texts() both identify the
        // screen.
        return builder(title, c -> Ui.text(title)).build();
    }

    private String shown() {
        // Null when no screen is open, which the close-to-game checks rely on.
        return mc.screen == null ? null : mc.screen.getTitle().getString();
    }

    private List<Call> render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(mc);
        // Mouse at -1, -1 hovers nothing; the returned calls are in draw order, which the modal
        // layering check relies on.
        screen.render(graphics, -1, -1, 0F);
        return graphics.calls();
    }

    private List<String> texts(Screen screen) {
        return render(screen).stream().filter(c -> c.kind().equals("text")).map(Call::text).toList();
    }

    private static Call text(List<Call> calls, String text) {
        // Throws if no such label was drawn, so a missing label fails the test at this point.
        return calls.stream().filter(c -> c.kind().equals("text") && c.text().equals(text)).findFirst().orElseThrow();
    }

    private String focused() {
        // Throws if nothing is focused or the focused element is not a widget.
        return ((AbstractWidget) mc.screen.getFocused()).getMessage().getString();
    }

    /** A screen on a host with a test clock, built as the navigator and DeclarativeScreen build it. */
    private DeclarativeScreen clocked(long[] now, UiTreeBuilder tree) {
        // The clock reads now[0], so tests move time by writing the array; the 2 s announcement
        // still shows at 1_999_999_999 and is gone at 2_000_000_000, so the values are
        // nanoseconds.
        UiScreenHost host = new UiScreenHost(builder("Clocked", tree).build(), new UiLayoutEngine(),
                new UiReconciler(), new MinecraftFontMetrics(mc.font), () -> now[0],
                MinecraftUiNarrationSink.forMinecraft(mc));
        DeclarativeScreen screen = new DeclarativeScreen(host, () -> {}, host::close);
        mc.setScreen(screen);
        return screen;
    }

    /**
     * A's hooks record one suspend when B covers it, one resume when Escape pops C, and one close
     * when back() leaves A.
     */
    @Test
    void navigatorShowsEachRouteAndReturnsToTheScreenOpenBefore() {
        Screen game = new Screen(Component.literal("Game")) {};
        mc.setScreen(game);
        UiNavigator navigator = UiScreenFactory.navigator();
        List<String> events = new ArrayList<>();
        navigator.push(builder("A", c -> Ui.text("A")).onSuspend(() -> events.add("suspend"))
                .onResume(() -> events.add("resume")).onClose(() -> events.add("close")).build());
        assertEquals("A", shown());
        navigator.push(spec("B"));
        assertEquals("B", shown());
        // replace swaps B for C, so the depth stays 2 (A and C).
        navigator.replace(spec("C"));
        assertEquals("C", shown());
        assertEquals(2, navigator.depth());
        mc.screen.keyPressed(ESCAPE, 0, 0);
        assertEquals("A", shown());
        assertTrue(texts(mc.screen).contains("A"));
        // Popping the last route returns true and shows the screen that was open before the first
        // push.
        assertTrue(navigator.back());
        assertSame(game, mc.screen);
        assertEquals(List.of("suspend", "resume", "close"), events);
        navigator.push(spec("D"));
        assertEquals("D", shown());
        // close() ends the whole stack at once and returns to that same screen.
        navigator.close();
        assertSame(game, mc.screen);
    }

    @Test
    void navigatorErrorPathsKeepTheStackAndScreenConsistent() {
        mc.setScreen(new Screen(Component.literal("Game")) {});
        UiNavigator navigator = UiScreenFactory.navigator();
        navigator.push(spec("A"));
        Screen a = mc.screen;
        // A route whose host fails to open is dropped; A stays shown and running.
        UiScreenSpec broken = builder("Broken", c -> Ui.text("x"))
                .onOpen(() -> { throw new IllegalStateException("boom"); }).build();
        // The exception reaches the caller, the broken route is not kept, and A is neither covered
        // nor left suspended.
        assertThrows(IllegalStateException.class, () -> navigator.push(broken));
        assertSame(a, mc.screen);
        assertFalse(navigator.currentHost().orElseThrow().suspended());
        // A route whose screen fails to show (two active widgets share a shortcut) is dropped too.
        UiNode dup = Ui.button(UiKey.of("b1"), "B1", () -> {}).withModifier(
                UiModifier.builder().shortcut(UiKeyChord.key(65)).build());
        assertThrows(IllegalArgumentException.class, () -> navigator.push(builder("Dup",
                c -> Ui.column(dup, dup.withKey(UiKey.of("b2")))).build()));
        assertSame(a, mc.screen);
        assertEquals(1, navigator.depth());
        assertTrue(texts(a).contains("A"));
        // The last route asks to close to the game: emptying the stack shows no screen.
        navigator.replace(builder("Last", c -> Ui.text("x")).window(UiWindowSpec.fullscreen()
                .previousScreenBehavior(PreviousScreenBehavior.CLOSE_TO_GAME).build()).build());
        // CLOSE_TO_GAME on the last route makes back() leave no screen; a second back() on the
        // empty stack returns false.
        assertTrue(navigator.back());
        assertNull(mc.screen);
        assertFalse(navigator.back());
        // The game replacing a navigator screen ends the session: its routes close, the navigator too.
        List<String> closed = new ArrayList<>();
        // An emptied navigator still accepts pushes; only the game replacing its screen ends it.
        navigator.push(builder("E", c -> Ui.text("E")).onClose(() -> closed.add("E")).build());
        mc.setScreen(null);
        assertEquals(List.of("E"), closed);
        assertEquals(0, navigator.depth());
        // After the session ends, the navigator refuses new routes with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> navigator.push(spec("F")));
    }

    /** A base screen whose second button opens a modal; focus is moved to that button with Tab. */
    private DeclarativeScreen modalBase(List<String> pressed) {
        // The modal's one button records ok; the base's buttons record base or open the modal
        // through the controller.
        UiModalSpec modal = UiModalSpec.builder(Component.literal("Confirm"),
                        c -> Ui.button(UiKey.of("ok"), "OK", () -> pressed.add("ok")))
                .window(UiWindowSpec.dialog(UiWindowSize.COMPACT).build()).build();
        UiScreenFactory.open(builder("Base", c -> Ui.column(
                Ui.button(UiKey.of("base"), "Base", () -> pressed.add("base")),
                Ui.button(UiKey.of("open"), "Open", () -> c.openModal(modal)))).build());
        // One Tab press, key 258, moves focus from where the screen starts to the Open button.
        mc.screen.keyPressed(258, 0, 0);
        assertEquals("Open", focused());
        return (DeclarativeScreen) mc.screen;
    }

    @Test
    void modalDrawsOverTheBaseTakesItsInputAndEscapeGivesFocusBack() {
        List<String> pressed = new ArrayList<>();
        DeclarativeScreen screen = modalBase(pressed);
        Call open = text(render(screen), "Open");
        // Clicks Open; the modal appears only after the following tick, with focus on its
        // title-bar close button X.
        screen.mouseClicked(open.x() + 1, open.y() + 1, 0);
        screen.tick();
        assertEquals("X", focused());
        List<Call> calls = render(screen);
        int base = calls.indexOf(text(calls, "Base"));
        int modalLayer = calls.indexOf(calls.stream()
                .filter(c -> c.kind().equals("translate") && c.text().endsWith("400.0")).findFirst().orElseThrow());
        // Draw order proves layering: Base, then the translate that starts the modal layer, then
        // the modal title.
        assertTrue(base < modalLayer && modalLayer < calls.indexOf(text(calls, "Confirm")));
        // Tab cycles within the modal only; the base buttons take no clicks.
        screen.keyPressed(258, 0, 0);
        assertEquals("OK", focused());
        screen.keyPressed(258, 0, 0);
        assertEquals("X", focused());
        // Reuses positions recorded before the Tab presses; the click on Base's label must not
        // reach the base button.
        Call baseLabel = text(calls, "Base");
        screen.mouseClicked(baseLabel.x() + 1, baseLabel.y() + 1, 0);
        assertEquals(List.of(), pressed);
        Call ok = text(calls, "OK");
        screen.mouseClicked(ok.x() + 1, ok.y() + 1, 0);
        assertEquals(List.of("ok"), pressed);

        // Escape closes only the modal: the screen stays, focus returns to the opener, and OK is
        // no longer drawn.
        screen.keyPressed(ESCAPE, 0, 0);
        assertEquals(0, screen.host().modalDepth());
        assertSame(screen, mc.screen);
        assertEquals("Open", focused());
        assertFalse(texts(screen).contains("OK"));
    }

    @Test
    void modalOpenedFromTheKeyboardGivesFocusBackToItsOpener() {
        DeclarativeScreen screen = modalBase(new ArrayList<>());
        // Key 257 on the focused Open button opens the modal, which the tick then shows.
        screen.keyPressed(257, 0, 0);
        screen.tick();
        assertEquals(1, screen.host().modalDepth());
        screen.keyPressed(ESCAPE, 0, 0);
        assertEquals("Open", focused());
    }

    @Test
    void modalClosedByAClickOnItsOwnButtonGivesFocusBackToItsOpener() {
        DeclarativeScreen screen = modalBase(new ArrayList<>());
        screen.keyPressed(257, 0, 0);
        screen.tick();
        // Clicking the modal's own X also returns focus to the button that opened it.
        Call close = text(render(screen), "X");
        screen.mouseClicked(close.x() + 1, close.y() + 1, 0);
        screen.tick();
        assertEquals(0, screen.host().modalDepth());
        assertEquals("Open", focused());
    }

    @Test
    void modalRulesForDismissPolicyAndSpecValidation() {
        UiModalSpec.Builder modal = UiModalSpec.builder(Component.literal("M"), c -> Ui.text("m"));
        // A modal spec without a window cannot be built, and a fullscreen window is refused for a
        // modal.
        assertThrows(IllegalStateException.class, modal::build);
        assertThrows(IllegalArgumentException.class, () -> modal.window(UiWindowSpec.fullscreen().build()));
        List<String> closed = new ArrayList<>();
        UiScreenFactory.open(spec("Base"));
        DeclarativeScreen screen = (DeclarativeScreen) mc.screen;
        // The same builder is reused after both failures, now with a compact dialog window.
        screen.host().controller().openModal(modal.window(UiWindowSpec.dialog(UiWindowSize.COMPACT).build())
                .dismissPolicy(ModalDismissPolicy.EXPLICIT_ONLY).onClose(() -> closed.add("m")).build());
        screen.tick();
        // Escape is consumed by an explicit-only modal: it neither dismisses it nor closes the screen.
        assertTrue(screen.keyPressed(ESCAPE, 0, 0));
        assertEquals(1, screen.host().modalDepth());
        assertSame(screen, mc.screen);
        // Its title bar close button does dismiss it.
        Call close = text(render(screen), "X");
        screen.mouseClicked(close.x() + 1, close.y() + 1, 0);
        assertEquals(0, screen.host().modalDepth());
        assertEquals(List.of("m"), closed);
    }

    @Test
    void announcementIsNarratedAndItsStatusHidesOnceItExpires() {
        long[] now = {0L};
        UiKey status = UiKey.of("status");
        DeclarativeScreen screen = clocked(now, c -> Ui.column(Ui.text("body"), c.announcements().status(status)));
        screen.host().controller().announcements().show(
                UiAnnouncementSpec.builder(status, "Saved").duration(Duration.ofSeconds(2)).build());
        assertEquals(new Utterance("Saved", false), mc.getNarrator().spoken().getLast());
        screen.tick();
        assertTrue(texts(screen).contains("Saved"));
        // One nanosecond short of the 2 s duration the status still shows; at exactly 2 s it is
        // hidden.
        now[0] = 1_999_999_999L;
        screen.tick();
        assertTrue(texts(screen).contains("Saved"));
        now[0] = 2_000_000_000L;
        screen.tick();
        assertFalse(texts(screen).contains("Saved"));
    }

    @Test
    void announcementRepeatsPoliciesAndClearing() {
        long[] now = {0L};
        UiKey status = UiKey.of("status");
        DeclarativeScreen screen = clocked(now, c -> c.announcements().status(status));
        var announcements = screen.host().controller().announcements();
        List<Utterance> spoken = mc.getNarrator().spoken();
        int before = spoken.size();
        UiAnnouncementSpec saved = UiAnnouncementSpec.builder(status, "Saved").duration(Duration.ofSeconds(2)).build();
        announcements.show(saved);
        now[0] = 1_500_000_000L;
        // Showing the same announcement again extends it without a second narration.
        announcements.show(saved);
        now[0] = 3_000_000_000L;
        screen.tick();
        assertTrue(texts(screen).contains("Saved"));
        assertEquals(before + 1, spoken.size());
        announcements.show(UiAnnouncementSpec.builder(status, "Now").narrationPolicy(UiNarrationPolicy.INTERRUPT).build());
        // INTERRUPT narrates with the interrupt flag set.
        assertEquals(new Utterance("Now", true), spoken.getLast());
        announcements.show(UiAnnouncementSpec.builder(status, "Quiet").narrationPolicy(UiNarrationPolicy.SILENT).build());
        // SILENT adds no utterance: two in all since before, for Saved and Now.
        assertEquals(before + 2, spoken.size());
        screen.tick();
        // Quiet has taken over the status slot from Now.
        assertTrue(texts(screen).contains("Quiet"));
        assertTrue(announcements.clear(status));
        screen.tick();
        assertFalse(texts(screen).contains("Quiet"));
        // A zero duration is rejected when the spec is built.
        assertThrows(IllegalArgumentException.class, () -> UiAnnouncementSpec.builder(status, "x").duration(Duration.ZERO).build());
    }

    record Model(int count, String name) {
    }

    private static UiScreenSpec modelSpec(UiModelHandle<Model> handle) {
        // Thirty rows in a 60 px high scroll area overflow it, so a scroll wheel step moves them.
        UiNode[] rows = IntStream.range(0, 30).mapToObj(i -> Ui.text("row " + i)).toArray(UiNode[]::new);
        return UiScreenSpec.builder("Model", handle, (c, model) -> Ui.column(
                        Ui.text("count " + model.count()),
                        Ui.textField(UiKey.of("name"), model.name(), "", value -> {}),
                        Ui.scroll(UiKey.of("rows"), Ui.column(rows)).size(UiSizeConstraints.fixed(200, 60))))
                .window(UiWindowSpec.fullscreen().build()).build();
    }

    @Test
    void modelUpdateRebuildsTheTreeAndKeepsDraftFocusAndScroll() {
        UiModelHandle<Model> handle = UiModelHandle.of(new Model(1, "a"));
        UiScreenFactory.open(modelSpec(handle));
        Screen screen = mc.screen;
        // The text field takes focus when the screen opens, so typed characters go into it.
        assertInstanceOf(EditBox.class, screen.getFocused());
        screen.charTyped('b', 0);
        Call row = text(render(screen), "row 3");
        screen.mouseScrolled(row.x() + 1, row.y() + 1, 0, -1);
        int scrolledY = text(render(screen), "row 3").y();
        // A scroll step of -1 moves the rows up, so row 3 is drawn higher.
        assertTrue(scrolledY < row.y());

        handle.update(new Model(2, "server"));
        screen.tick();
        List<String> texts = texts(screen);
        assertTrue(texts.contains("count 2") && !texts.contains("count 1"));
        EditBox field = assertInstanceOf(EditBox.class, screen.getFocused());
        // After the model update the draft ab survives instead of the model's server value, and
        // focus and scroll offset are kept.
        assertEquals("ab", field.getValue());
        assertTrue(field.isFocused());
        assertEquals(scrolledY, text(render(screen), "row 3").y());
    }

    @Test
    void controllerInvalidationResyncsDraftsAndAClosedScreenLetsGoOfTheModel() {
        UiModelHandle<Model> handle = UiModelHandle.of(new Model(1, "a"));
        UiScreenFactory.open(modelSpec(handle));
        DeclarativeScreen screen = (DeclarativeScreen) mc.screen;
        screen.charTyped('b', 0);
        // A model update and a full invalidation pending together: the full one wins.
        handle.update(new Model(2, "server"));
        // With a model update and a controller invalidation pending on the same tick, the
        // invalidation resets the draft to the model value.
        screen.host().controller().invalidate();
        screen.tick();
        assertEquals("server", ((EditBox) screen.getFocused()).getValue());
        mc.setScreen(null);
        // Updating the handle after its screen has closed must not throw.
        assertDoesNotThrow(() -> handle.update(new Model(3, "later")));
    }
}
