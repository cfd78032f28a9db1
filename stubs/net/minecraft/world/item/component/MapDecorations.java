// Stand-in for Minecraft 1.21's MapDecorations: named markers on a map item.
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public record MapDecorations(Map<String, MapDecorations.Entry> decorations) {
    /** The decoration type is named by its id (vanilla holds a registry holder). */
    public record Entry(ResourceLocation type, double x, double z, float rotation) {
    }
}
