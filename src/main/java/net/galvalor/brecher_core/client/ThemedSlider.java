/*
 * Slider whose vanilla 0..1 position maps onto the node's minimum..maximum range and snaps to its
 * step. Each applied value is written to the widget state, passed to the node's change callback
 * and shown in the label. Arrow keys move by one step through the same path as dragging.
 */
package net.galvalor.brecher_core.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;

final class ThemedSlider extends AbstractSliderButton {
    private final UiNodePayload.Slider slider;
    private final UiWidgetState state;
    private final UiTheme theme;
	private final Component narration;

    ThemedSlider(int x, int y, int width, int height, Component message,
            UiNodePayload.Slider slider, UiWidgetState state, UiTheme theme) {
        // The start position is normalised from the stored value; with min 0, max 10 and value 2.5
        // it is 0.25. Maximum must differ from minimum.
        super(x, y, width, height, Component.empty(),
                (state.sliderValue() - slider.minimum()) / (slider.maximum() - slider.minimum()));
        this.slider = slider;
        this.state = state;
        this.theme = theme;
		// The caller's message is kept separately because super gets an empty one and the label is
		// rebuilt from this prefix on every update.
		this.narration = message.copy();
		// Called only after the fields are assigned, because updateMessage reads slider and
		// narration.
		updateMessage();
    }

    @Override
    protected void updateMessage() {
        Component value = slider.formatter() != null
                ? slider.formatter().apply(actualValue())
                : Component.literal(String.format(Locale.ROOT, "%.2f", actualValue()));
		// A non-blank prefix gives a label like "Volume: 2.50"; otherwise the value alone is
		// shown.
		setMessage(narration != null && !narration.getString().isBlank()
				? narration.copy().append(": ").append(value)
				: value);
    }

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		boolean decrease = keyCode == InputConstants.KEY_LEFT;
		boolean increase = keyCode == InputConstants.KEY_RIGHT;
		if (!decrease && !increase) {
			return super.keyPressed(keyCode, scanCode, modifiers);
		}
		double minimum = slider.minimum();
		double maximum = slider.maximum();
		// With range 0..10 and step 1, pressing right at 9.6 gives 10.6, clamped to 10.
		double next = Math.max(minimum, Math.min(maximum,
				actualValue() + (increase ? slider.step() : -slider.step())));
		value = (next - minimum) / (maximum - minimum);
		applyValue();
		return true;
	}

    @Override
    protected void applyValue() {
        double minimum = slider.minimum();
        double maximum = slider.maximum();
        // With range 0..10, step 3 and position 0.55: raw 5.5, 5.5/3 rounds to 2, so snapped is 6
        // and the position becomes 0.6.
        double raw = minimum + value * (maximum - minimum);
        double snap = slider.step();
        double snapped = Math.round((raw - minimum) / snap) * snap + minimum;
        // Rounding can pass the maximum: with step 4, raw 10 rounds to 3 steps = 12, which is
        // clamped to 10.
        snapped = Math.max(minimum, Math.min(maximum, snapped));
        // The position is rewritten so the knob sits on the snapped value rather than on the
        // pointer.
        value = (snapped - minimum) / (maximum - minimum);
        state.sliderValue(snapped);
        slider.onChanged().accept(snapped);
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UiStateTokens tokens = theme.component(UiComponentKind.SLIDER);
        // A 4-pixel track centred on the widget's vertical middle.
        int trackY = getY() + getHeight() / 2 - 2;
        MinecraftUiRenderer.drawSurface(graphics, new UiRect(getX(), trackY, getWidth(), 4),
                theme.components().progressTrack(), 2);
        // The knob is 8 wide, so it moves over width-8 pixels; width 100 at 0.5 puts its left edge
        // 46 pixels in.
        int knobLeft = getX() + (int) Math.round(value * Math.max(0, getWidth() - 8));
        MinecraftUiRenderer.drawSurface(graphics, new UiRect(knobLeft, getY(), 8, getHeight()),
                active ? (isHoveredOrFocused() ? tokens.hovered() : tokens.normal()) : tokens.disabled(),
                theme.metrics().cornerRadius());
    }

    double actualValue() {
        return slider.minimum() + value * (slider.maximum() - slider.minimum());
    }
}
