// Stand-in for Cobblemon's ElementalTypes: the few types the stand-in species table uses.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;

/**
 * Only five types exist here; Cobblemon's ElementalTypes declares all eighteen.
 */
public final class ElementalTypes {
    public static final ElementalType FIRE = type("fire", "Fire", 0xE62829);
    public static final ElementalType WATER = type("water", "Water", 0x2980EF);
    public static final ElementalType GRASS = type("grass", "Grass", 0x3FA129);
    public static final ElementalType POISON = type("poison", "Poison", 0x9141CB);
    public static final ElementalType ELECTRIC = type("electric", "Electric", 0xFAC000);

    private ElementalTypes() {}

    private static ElementalType type(String name, String englishName, int hue) {
        return new ElementalType(
            name, Component.translatableWithFallback("cobblemon.type." + name, englishName), hue);
    }
}
