// Stand-in for Minecraft 1.21's BundleContents: the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Holds the given stacks themselves (no copies), in order. */
public final class BundleContents {
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public Iterable<ItemStack> items() {
        return items;
    }

    public int size() {
        return items.size();
    }
}
