// Stand-in for Minecraft 1.21's Block: a block type, identified by its BuiltInRegistries.BLOCK id.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

public class Block {
    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
