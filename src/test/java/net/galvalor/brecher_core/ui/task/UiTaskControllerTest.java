/*
 * Tests UiTaskController both through a screen opened with UiScreenFactory and directly. In the
 * first test, the controller's change callback invalidates the UiController captured when the
 * screen's content is built. frame() ticks and renders the screen and keeps only the drawn text,
 * and clicks land on that text. The second test counts callback runs instead of drawing. It checks
 * that only the newest token handed out by begin can complete, and only once.
 */
package net.galvalor.brecher_core.ui.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.client.UiScreenFactory;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.screen.UiController;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 10: tasks drive a busy button and a task status; stale results are dropped. */
class UiTaskControllerTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void cleanUp() {
        // Closes the screen so the next test starts without one.
        mc.setScreen(null);
    }

    /**
     * Ticks, then renders with the mouse at (-1, -1), off the screen, and keeps only text calls in
     * the order they were drawn.
     */
    private List<Call> frame() {
        mc.screen.tick();
        GuiGraphics graphics = new GuiGraphics(mc);
        mc.screen.render(graphics, -1, -1, 0F);
        return graphics.calls().stream().filter(c -> c.kind().equals("text")).toList();
    }

    private static List<String> texts(List<Call> calls) {
        return calls.stream().map(Call::text).toList();
    }

    private void click(List<Call> calls, String label) {
        Call call = calls.stream().filter(c -> c.text().equals(label)).findFirst().orElseThrow();
        // Presses the left button one pixel inside the label's top-left corner.
        mc.screen.mouseClicked(call.x() + 1, call.y() + 1, 0);
    }

    @Test
    void busyButtonAndStatusFollowTheTaskAndIgnoreStaleResults() {
        // One-element arrays let the lambdas store the controller and the latest token;
        // controller[0] is set when the content builder runs.
        UiController[] controller = new UiController[1];
        UiTaskController<String> task = new UiTaskController<>(() -> controller[0].invalidate());
        UiTaskToken[] token = new UiTaskToken[1];
        UiScreenFactory.open(UiScreenSpec.builder("Task", c -> {
            controller[0] = c;
            return Ui.column(Ui.busyButton(UiKey.of("save"), Component.literal("Save"), task.state(),
                    () -> token[0] = task.begin()), Ui.taskStatus(task.state()));
        }).window(UiWindowSpec.fullscreen().build()).build());

        List<Call> calls = frame();
        assertEquals(List.of("Save", "Status", "Idle"), texts(calls));
        click(calls, "Save");
        UiTaskToken first = token[0];
        calls = frame();
        // While pending, the button label gains a trailing ellipsis.
        assertEquals(List.of("Save \u2026", "Status", "Pending"), texts(calls));
        click(calls, "Save \u2026");
        // The token is unchanged, so the busy button's action did not run.
        assertSame(first, token[0], "a busy button does not start the task again");

        assertTrue(task.succeed(first, "done"));
        calls = frame();
        assertEquals(List.of("Save", "Status", "Succeeded"), texts(calls));

        click(calls, "Save");
        UiTaskToken second = token[0];
        // Reset makes the second token stale, so its late failure is refused and the status stays
        // Idle.
        task.reset();
        assertFalse(task.fail(second, Component.literal("late")));
        calls = frame();
        assertEquals(List.of("Save", "Status", "Idle"), texts(calls));

        click(calls, "Save");
        assertTrue(task.fail(token[0], Component.literal("Disk full")));
        // On failure, the status shows "Failed" and the message in place of the "Status" heading.
        assertEquals(List.of("Save", "Failed", "Disk full"), texts(frame()));
    }

    @Test
    void onlyTheCurrentTokenCompletesAndOnlyOnce() {
        int[] invalidations = {0};
        UiTaskController<String> task = new UiTaskController<>(() -> invalidations[0]++);
        UiTaskToken older = task.begin();
        UiTaskToken current = task.begin();
        // The second begin made the first token stale.
        assertFalse(task.succeed(older, "old"));
        // A token of the same generation that the controller did not hand out is not accepted.
        assertFalse(task.succeed(new UiTaskToken(current.generation()), "forged"));
        // Two begin calls give generation 2 and two callback runs.
        assertEquals(new UiTaskState.Pending<String>(2), task.state());
        assertEquals(2, invalidations[0]);
        assertTrue(task.succeed(current, "new"));
        // Once completed, the same token cannot complete again, and the callback count stays at 3.
        assertFalse(task.fail(current, Component.literal("again")));
        assertEquals(new UiTaskState.Succeeded<>(2, "new"), task.state());
        assertEquals(3, invalidations[0]);
        // A null result throws even with a stale token, so it is checked before the token.
        assertThrows(NullPointerException.class, () -> task.succeed(older, null));
        task.reset();
        // Reset advances the generation from 2 to 3.
        assertEquals(new UiTaskState.Idle<String>(3), task.state());
    }
}
