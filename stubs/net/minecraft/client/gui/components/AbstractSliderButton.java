// Stand-in for Minecraft 1.21's AbstractSliderButton: a 0..1 value set from the pointer's x across
// the widget (the 8-pixel handle's half-width is left at each end) on click and drag. A change
// calls applyValue; updateMessage runs after every pointer update.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        // Example: x 0, width 108: mouse 4 gives 0, mouse 54 gives 0.5, mouse 104 gives 1.
        setValue((mouseX - (getX() + 4)) / Math.max(1, getWidth() - 8));
    }

    private void setValue(double next) {
        double previous = value;
        value = Math.max(0.0, Math.min(1.0, next));
        if (previous != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.slider", getMessage());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
        if (active) {
            output.add(NarratedElementType.USAGE, Component.translatable(isFocused()
                    ? "narration.slider.usage.focused" : "narration.slider.usage.hovered"));
        }
    }
}
