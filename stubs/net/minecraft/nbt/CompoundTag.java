// Stand-in for Minecraft 1.21's CompoundTag: a mutable map of named NBT values.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /** "" when the key is missing or not a string. */
    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.put(key, value.copy()));
        return copy;
    }

    @Override
    public String getAsString() {
        return toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /**
     * Keys are written bare and values by their own toString, whereas Minecraft's SNBT writer
     * quotes keys that need it and quotes and escapes string values.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        tags.forEach((key, value) -> {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(key).append(':').append(value);
        });
        return builder.append('}').toString();
    }
}
