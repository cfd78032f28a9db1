// Stand-in for Minecraft 1.21's StringTag: an immutable NBT string.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = Objects.requireNonNull(data, "data");
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StringTag tag && data.equals(tag.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        // Always double-quotes, while the real class uses single quotes when the first quote mark
        // in the text is a double quote.
        return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
