// Stand-in for Cobblemon's PokemonSpecies registry: a small fixed table of species, looked up by id.
package com.cobblemon.mod.common.api.pokemon;

import java.util.LinkedHashMap;
import java.util.Map;

import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();

    static {
        add(new Species("bulbasaur", "Bulbasaur", ElementalTypes.GRASS, ElementalTypes.POISON, 45, 49, 49, 65, 65, 45));
        add(new Species("charmander", "Charmander", ElementalTypes.FIRE, null, 39, 52, 43, 60, 50, 65));
        add(new Species("squirtle", "Squirtle", ElementalTypes.WATER, null, 44, 48, 65, 50, 64, 43));
        add(new Species("pikachu", "Pikachu", ElementalTypes.ELECTRIC, null, 35, 55, 40, 50, 50, 90));
    }

    private PokemonSpecies() {}

    private static void add(Species species) {
        SPECIES.put(species.getResourceIdentifier(), species);
    }

    /** Null when no species has this id. */
    public static Species getByIdentifier(ResourceLocation identifier) {
        // Only these four ids resolve; any other species Cobblemon provides gives null here.
        return SPECIES.get(identifier);
    }
}
