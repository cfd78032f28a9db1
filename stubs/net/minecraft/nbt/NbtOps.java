// Stand-in for Minecraft 1.21's NbtOps: DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> elements) {
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach((key, value) -> compound.put(key.getAsString(), value));
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag
            ? DataResult.success(tag.getAsString())
            : DataResult.error(() -> "Not a string: " + input);
    }

    /**
     * Only a ByteTag reads as a boolean here, while the real NbtOps reads any numeric tag, with
     * nonzero meaning true.
     */
    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof ByteTag tag
            ? DataResult.success(tag.getAsByte() != 0)
            : DataResult.error(() -> "Not a boolean: " + input);
    }

    /**
     * Only a ListTag streams here; the real NbtOps also streams the byte, int and long array tags.
     */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list
            ? DataResult.success(list.stream())
            : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Tag value = compound.get(key);
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
