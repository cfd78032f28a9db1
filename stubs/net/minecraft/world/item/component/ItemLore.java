// Stand-in for Minecraft 1.21's ItemLore: lore lines as given and as shown in the tooltip.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
}
