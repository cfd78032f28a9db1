// Stand-in for Minecraft 1.21's ChargedProjectiles: the stacks loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Holds the given stacks themselves (no copies), in order. */
public final class ChargedProjectiles {
    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public static ChargedProjectiles of(List<ItemStack> items) {
        return new ChargedProjectiles(List.copyOf(items));
    }

    public List<ItemStack> getItems() {
        return items;
    }
}
