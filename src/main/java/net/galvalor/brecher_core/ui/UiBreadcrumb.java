/*
 * Immutable breadcrumb entry. The id must be non-blank and free of '/', and the label is copied
 * both when stored and on each read.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiBreadcrumb(String id, Component label, boolean enabled) {
    public UiBreadcrumb {
        Objects.requireNonNull(id, "id");
        if (id.isBlank() || id.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Breadcrumb id must be non-blank and cannot contain '/'");
        }
        label = Objects.requireNonNull(label, "label").copy();
    }

    /**
     * Always builds an enabled crumb with a literal label.
     */
    public static UiBreadcrumb of(String id, String label) {
        return new UiBreadcrumb(id, Component.literal(label), true);
    }

    @Override
    public Component label() {
        return label.copy();
    }
}
