// Stand-in for Minecraft 1.21's Registry: a two-way map between ids and values.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * A final class built straight from its key here, whereas Minecraft's Registry is an interface
 * implemented by MappedRegistry. This one has no numeric ids, no tags and no freezing, so
 * registering never fails because the registry was frozen.
 */
public final class Registry<T> {
    private final ResourceLocation key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceLocation key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /** Throws IllegalStateException when the id or the value is already registered. */
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "value");
        if (registry.byId.containsKey(id) || registry.byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration in " + registry.key + ": " + id);
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public ResourceLocation key() {
        return key;
    }

    public Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    /** The id of a registered value, or null. */
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceLocation key() {
                return key;
            }

            @Override
            public Optional<T> get(ResourceLocation id) {
                return getOptional(id);
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
