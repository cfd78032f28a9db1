// Stand-in for Minecraft 1.21's Tool: mining rules of a tool item.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.level.block.Block;

public record Tool(List<Tool.Rule> rules, float defaultMiningSpeed, int damagePerBlock) {
    public record Rule(List<Block> blocks, Optional<Float> speed, Optional<Boolean> correctForDrops) {
    }
}
