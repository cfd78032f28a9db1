/*
 * Edits one numeric payload value as text and keeps a last committed number that changes only
 * through commit. Typing writes the text into the shared UiWidgetState through the responder.
 * Arrow keys, Enter, focus loss and beforeAction all go through commit, which parses, clamps to
 * the payload range, rewrites the text and calls onChanged only when the number differs. Rendering
 * adds a danger outline while the text is not a finite number within the range.
 */
package net.galvalor.brecher_core.client;

import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

final class NumericFieldWidget extends ThemedEditBox {
    private final UiNodePayload.NumericInput input;
    private final UiWidgetState state;
    private final UiTheme theme;
    /**
     * Last value passed to onChanged, or the payload's initial value; used to restore unparseable
     * text and to suppress repeated callbacks.
     */
    private double committedValue;

    NumericFieldWidget(
        Font font,
        int x,
        int y,
        int width,
        int height,
        Component narration,
        UiTheme theme,
        UiNodePayload.NumericInput input,
        UiWidgetState state
    ) {
        super(font, x, y, width, height, narration, theme, UiTone.DEFAULT);
        this.input = input;
        this.state = state;
        this.theme = theme;
        this.committedValue = input.value();
        // Raised before setValue so restored state text of up to 64 characters is kept.
        setMaxLength(64);
        setValue(state.text());
        setCursorPosition(state.cursor());
        setHighlightPos(state.selection());
        // Each edit is written into the shared state as text, which this constructor reads back.
        setResponder(state::text);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Up/down arrows step the value; Enter and keypad Enter commit it
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            // Unparseable text falls back to the payload's value, not committedValue, and a parsed
            // value is clamped before the step is added.
            double base = parse().map(input.range()::clamp).orElse(input.value());
            double next = input.range().clamp(base + (keyCode == GLFW.GLFW_KEY_UP
                ? input.range().step()
                : -input.range().step()));
            setValue(format(next));
            commit();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            commit();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void setFocused(boolean focused) {
        // Read before super changes it, so commit runs only on a focused-to-unfocused transition.
        boolean was = isFocused();
        super.setFocused(focused);
        if (was && !focused) {
            commit();
        }
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        // Empty, non-numeric or out-of-range text gets the outline; a later commit reverts or
        // clamps it.
        if (!inRange()) {
            graphics.renderOutline(
                getX(),
                getY(),
                getWidth(),
                getHeight(),
                theme.palette().danger()
            );
        }
    }

    private Optional<Double> parse() {
        try {
            double value = Double.parseDouble(getValue());
            // NaN and Infinity parse successfully but are treated as unparseable.
            return Double.isFinite(value) ? Optional.of(value) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private boolean inRange() {
        return parse()
            .filter(value -> value >= input.range().minimum()
                && value <= input.range().maximum())
            .isPresent();
    }

    private void commit() {
        Optional<Double> parsed = parse();
        if (parsed.isEmpty()) {
            // Unparseable text reverts to the last committed value, and no callback fires.
            setValue(format(committedValue));
            state.text(getValue());
            return;
        }
        double value = input.range().clamp(parsed.get());
        setValue(format(value));
        state.text(getValue());
        // Double.compare treats 0.0 and -0.0 as different, so that change still notifies.
        if (Double.compare(value, committedValue) != 0) {
            committedValue = value;
            input.onChanged().accept(value);
        }
    }

    /**
     * Commits a pending edit in the focused numeric field before running the action, so the action
     * sees the updated value; any other listener just runs the action.
     */
    static void beforeAction(GuiEventListener focused, Runnable action) {
        if (focused instanceof NumericFieldWidget number) {
            number.commit();
        }
        action.run();
    }

    private static String format(double value) {
        return UiWidgetState.formatNumeric(value);
    }
}
