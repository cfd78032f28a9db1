// Stand-in for Minecraft 1.21's DataComponentType: a typed key for one item data component.
package net.minecraft.core.component;

import net.minecraft.resources.ResourceLocation;

/** Compared by identity; the instances live in {@link DataComponents}. */
public final class DataComponentType<T> {
    private final ResourceLocation id;

    DataComponentType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
