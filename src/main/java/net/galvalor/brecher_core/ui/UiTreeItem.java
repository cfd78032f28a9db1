/*
 * Immutable tree entry with an id, label, child list and enabled flag. The constructor rejects
 * blank ids or ids containing '/', and freezes the children. The leaf and branch factories always
 * build enabled items.
 */
package net.galvalor.brecher_core.ui;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/** Backend-neutral hierarchical disclosure item. */
public record UiTreeItem(String id, Component label, List<UiTreeItem> children, boolean enabled) {
    public UiTreeItem {
        Objects.requireNonNull(id, "id");
        if (id.isBlank() || id.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Tree id must be non-blank and cannot contain '/'");
        }
        // The label is copied here and again in label(), so later edits to the caller's component
        // or to a returned one never reach the stored label.
        label = Objects.requireNonNull(label, "label").copy();
        // The child list is copied once, so later changes to the caller's list are not seen by
        // this item.
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        if (children.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("children");
        }
    }

    @Override public Component label() { return label.copy(); }

    public static UiTreeItem leaf(String id, Component label) {
        return new UiTreeItem(id, label, List.of(), true);
    }

    public static UiTreeItem branch(String id, Component label, List<UiTreeItem> children) {
        return new UiTreeItem(id, label, children, true);
    }
}
