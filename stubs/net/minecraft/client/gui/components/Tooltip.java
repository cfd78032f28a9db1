// Stand-in for Minecraft 1.21's Tooltip: the message a widget shows on hover; it also gives the
// widget's narration a hint.
package net.minecraft.client.gui.components;

import java.util.Objects;

import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = Objects.requireNonNull(message, "message");
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public void updateNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.HINT, message);
    }
}
