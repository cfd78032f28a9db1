// Stand-in for Cobblemon's ElementalType: a Pokémon type with its id, display name and colour.
package com.cobblemon.mod.common.api.types;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ElementalType {
    private final String name;
    private final Component displayName;
    private final int hue;

    /**
     * @param name lower-case type name, e.g. "fire"; the id is cobblemon:name
     * @param hue RGB colour of the type
     */
    public ElementalType(String name, Component displayName, int hue) {
        this.name = Objects.requireNonNull(name, "name");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
        this.hue = hue;
    }

    public ResourceLocation getResourceLocation() {
        return ResourceLocation.fromNamespaceAndPath("cobblemon", name);
    }

    public Component getDisplayName() {
        return displayName.copy();
    }

    public int getHue() {
        return hue;
    }
}
