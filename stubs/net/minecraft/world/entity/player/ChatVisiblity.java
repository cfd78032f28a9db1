// Stand-in for Minecraft 1.21's ChatVisiblity (sic): which chat messages are shown.
package net.minecraft.world.entity.player;

public enum ChatVisiblity {
    FULL,
    SYSTEM,
    HIDDEN
}
