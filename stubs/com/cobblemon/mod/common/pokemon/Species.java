// Stand-in for Cobblemon's Species: id, name, types and base stats of one species.
package com.cobblemon.mod.common.pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.cobblemon.mod.common.api.types.ElementalType;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class Species {
    private final String name;
    private final String englishName;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;
    private final int[] baseStats;

    /**
     * @param name lower-case species name, e.g. "bulbasaur"; the id is cobblemon:name
     * @param secondaryType null for a single-type species
     * @param baseStats HP, Attack, Defence, Sp. Atk, Sp. Def, Speed
     */
    public Species(String name, String englishName, ElementalType primaryType, ElementalType secondaryType,
            int... baseStats) {
        if (baseStats.length != 6) throw new IllegalArgumentException("A species has six base stats");
        this.name = Objects.requireNonNull(name, "name");
        this.englishName = Objects.requireNonNull(englishName, "englishName");
        this.primaryType = Objects.requireNonNull(primaryType, "primaryType");
        this.secondaryType = secondaryType;
        this.baseStats = baseStats.clone();
    }

    public ResourceLocation getResourceIdentifier() {
        return ResourceLocation.fromNamespaceAndPath("cobblemon", name);
    }

    public Component getTranslatedName() {
        return Component.translatableWithFallback("cobblemon.species." + name + ".name", englishName);
    }

    /** The primary type, then the secondary one if any. */
    public List<ElementalType> getTypes() {
        List<ElementalType> types = new ArrayList<>(2);
        types.add(primaryType);
        if (secondaryType != null) types.add(secondaryType);
        return types;
    }

    /** Base stat by index, in the order of the constructor. */
    int baseStat(int index) {
        return baseStats[index];
    }
}
