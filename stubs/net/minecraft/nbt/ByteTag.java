// Stand-in for Minecraft 1.21's ByteTag: an immutable NBT byte, also used for booleans.
package net.minecraft.nbt;

public final class ByteTag implements Tag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    /**
     * This makes a new tag on each call, whereas Minecraft returns its shared ZERO and ONE
     * instances.
     */
    public static ByteTag valueOf(boolean data) {
        return new ByteTag(data ? (byte) 1 : (byte) 0);
    }

    public byte getAsByte() {
        return data;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return Byte.toString(data);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteTag tag && data == tag.data;
    }

    @Override
    public int hashCode() {
        return data;
    }

    @Override
    public String toString() {
        return data + "b";
    }
}
