// Stand-in for Minecraft 1.21's ItemContainerContents: the slots of a container item (e.g. a shulker box).
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** Holds the given stacks themselves (no copies), in slot order. */
public final class ItemContainerContents {
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(List.copyOf(items));
    }

    public Stream<ItemStack> stream() {
        return items.stream();
    }
}
