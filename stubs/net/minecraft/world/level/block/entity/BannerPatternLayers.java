// Stand-in for Minecraft 1.21's BannerPatternLayers: the pattern layers of a banner item.
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

public record BannerPatternLayers(List<BannerPatternLayers.Layer> layers) {
    /** The pattern is named by its id (vanilla holds a registry holder). */
    public record Layer(ResourceLocation pattern, DyeColor color) {
    }
}
