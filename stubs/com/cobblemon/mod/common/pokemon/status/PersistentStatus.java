// Stand-in for Cobblemon's PersistentStatus: a status condition that stays outside battle, e.g. poison.
package com.cobblemon.mod.common.pokemon.status;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class PersistentStatus {
    private final ResourceLocation name;

    public PersistentStatus(ResourceLocation name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public ResourceLocation getName() {
        return name;
    }
}
