// Stand-in for Minecraft 1.21's Tag: one NBT value.
package net.minecraft.nbt;

public interface Tag {
    /** A deep copy; immutable tags may return themselves. */
    Tag copy();

    String getAsString();
}
