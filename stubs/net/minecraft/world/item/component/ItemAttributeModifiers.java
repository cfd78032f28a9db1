// Stand-in for Minecraft 1.21's ItemAttributeModifiers: attribute changes an item gives when worn or held.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record ItemAttributeModifiers(List<ItemAttributeModifiers.Entry> modifiers, boolean showInTooltip) {
    /** The attribute is named by its id (vanilla holds a registry holder and a modifier object). */
    public record Entry(ResourceLocation attribute, double amount) {
    }
}
