// Stand-in for Cobblemon's RenderablePokemon: what a model needs to be drawn (species, aspects, held item).
package com.cobblemon.mod.common.pokemon;

import java.util.Objects;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public final class RenderablePokemon {
    private final Species species;
    private final Set<String> aspects;

    public RenderablePokemon(Species species, Set<String> aspects, ItemStack heldItem) {
        this.species = Objects.requireNonNull(species, "species");
        this.aspects = Set.copyOf(aspects);
        Objects.requireNonNull(heldItem, "heldItem");
    }

    public Species getSpecies() {
        return species;
    }

    public Set<String> getAspects() {
        return aspects;
    }
}
