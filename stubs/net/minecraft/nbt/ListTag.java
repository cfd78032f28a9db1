// Stand-in for Minecraft 1.21's ListTag: a mutable NBT list.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * getAsString brackets the elements' toString values joined by ", "; the real class prints SNBT
 * through a tag visitor instead.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> elements = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return elements.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        elements.add(index, tag);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag element : elements) {
            copy.add(element.copy());
        }
        return copy;
    }

    @Override
    public String getAsString() {
        return elements.toString();
    }
}
