// Stand-in for Minecraft 1.21's BeehiveBlockEntity: only its Occupant record (a bee stored in a hive item).
package net.minecraft.world.level.block.entity;

import net.minecraft.world.item.component.CustomData;

public final class BeehiveBlockEntity {
    private BeehiveBlockEntity() {
    }

    public record Occupant(CustomData entityData, int ticksInHive, int minTicksInHive) {
    }
}
