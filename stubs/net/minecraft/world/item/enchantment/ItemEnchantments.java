// Stand-in for Minecraft 1.21's ItemEnchantments: enchantment levels on a stack.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Enchantments are named by id (vanilla holds registry holders). Immutable; edit through Mutable. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), true);

    private final Map<ResourceLocation, Integer> levels;
    private final boolean showInTooltip;

    private ItemEnchantments(Map<ResourceLocation, Integer> levels, boolean showInTooltip) {
        this.levels = levels;
        this.showInTooltip = showInTooltip;
    }

    /** 0 when the enchantment is absent. */
    public int getLevel(ResourceLocation enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemEnchantments enchantments
            && showInTooltip == enchantments.showInTooltip
            && levels.equals(enchantments.levels);
    }

    @Override
    public int hashCode() {
        return 31 * levels.hashCode() + Boolean.hashCode(showInTooltip);
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + levels + ", showInTooltip=" + showInTooltip + "}";
    }

    public static final class Mutable {
        private final Map<ResourceLocation, Integer> levels;
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments source) {
            this.levels = new LinkedHashMap<>(source.levels);
            this.showInTooltip = source.showInTooltip;
        }

        /** A level of 0 or less removes the enchantment. */
        public void set(ResourceLocation enchantment, int level) {
            if (level <= 0) {
                levels.remove(enchantment);
            } else {
                // A level above 255 is stored as given in this stub, unlike Minecraft, whose
                // Mutable.set caps the stored level at 255.
                levels.put(enchantment, level);
            }
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(levels)), showInTooltip);
        }
    }
}
