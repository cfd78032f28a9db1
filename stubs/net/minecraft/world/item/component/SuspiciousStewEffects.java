// Stand-in for Minecraft 1.21's SuspiciousStewEffects: the effects a suspicious stew gives.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record SuspiciousStewEffects(List<SuspiciousStewEffects.Entry> effects) {
    /** The effect is named by its id (vanilla holds a registry holder). */
    public record Entry(ResourceLocation effect, int duration) {
    }
}
