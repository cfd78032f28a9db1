// Stand-in for Minecraft 1.21's HolderLookup: read access to registries by id, for serialization.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

/** Registries and entries are named by ResourceLocation here (vanilla uses ResourceKey). */
public interface HolderLookup<T> {
    Optional<T> get(ResourceLocation id);

    interface RegistryLookup<T> extends HolderLookup<T> {
        /** The registry's own id, e.g. minecraft:block. */
        ResourceLocation key();
    }

    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceLocation registry);

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }

        static Provider create(Stream<? extends RegistryLookup<?>> lookups) {
            Map<ResourceLocation, RegistryLookup<?>> byKey = new LinkedHashMap<>();
            lookups.forEach(lookup -> byKey.put(lookup.key(), lookup));
            return new Provider() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> Optional<RegistryLookup<T>> lookup(ResourceLocation registry) {
                    return Optional.ofNullable((RegistryLookup<T>) byKey.get(registry));
                }
            };
        }
    }
}
