// Stand-in for Minecraft 1.21's Options: the few client settings the HUD code reads, at their defaults.
package net.minecraft.client;

import net.minecraft.world.entity.player.ChatVisiblity;

public class Options {
    /** F1: the whole HUD is hidden. */
    public boolean hideGui;
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0D);

    public OptionInstance<ChatVisiblity> chatVisibility() {
        return chatVisibility;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }
}
