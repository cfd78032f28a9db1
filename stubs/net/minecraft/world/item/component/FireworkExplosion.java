// Stand-in for Minecraft 1.21's FireworkExplosion: one firework star's shape, colours and effects.
package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

public record FireworkExplosion(
        FireworkExplosion.Shape shape,
        IntList colors,
        IntList fadeColors,
        boolean hasTrail,
        boolean hasTwinkle) {
    public enum Shape {
        SMALL_BALL,
        LARGE_BALL,
        STAR,
        CREEPER,
        BURST
    }
}
