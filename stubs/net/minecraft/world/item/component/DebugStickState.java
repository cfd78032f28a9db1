// Stand-in for Minecraft 1.21's DebugStickState: the property a debug stick edits, per block.
package net.minecraft.world.item.component;

import java.util.Map;

import net.minecraft.world.level.block.Block;

/** Maps each block to the name of its selected property (vanilla holds the property object). */
public record DebugStickState(Map<Block, String> properties) {
}
