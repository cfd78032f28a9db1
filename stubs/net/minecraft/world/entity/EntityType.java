// Stand-in for Minecraft 1.21's EntityType: a kind of entity, named by its id (only the player kind is defined).
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T> {
    public static final EntityType<Player> PLAYER =
            new EntityType<>(ResourceLocation.withDefaultNamespace("player"));

    private final ResourceLocation id;

    private EntityType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
