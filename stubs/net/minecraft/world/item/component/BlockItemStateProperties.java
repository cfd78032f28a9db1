// Stand-in for Minecraft 1.21's BlockItemStateProperties: block state properties a block item places with.
package net.minecraft.world.item.component;

import java.util.Map;

public record BlockItemStateProperties(Map<String, String> properties) {
}
