/*
 * Holds one choice made of a non-blank id, a label and an enabled flag, copying the label on
 * construction and again on each read.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiOption(String id, Component label, boolean enabled) {
    public UiOption {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Option id cannot be blank");
        }
        label = Objects.requireNonNull(label, "label").copy();
    }

    public static UiOption of(String id, Component label) {
        return new UiOption(id, label, true);
    }

    /**
     * Uses the same string both as the id and as the literal label text.
     */
    public static UiOption of(String value) {
        return of(value, Component.literal(value));
    }

    public static UiOption disabled(String id, Component label) {
        return new UiOption(id, label, false);
    }

    public Component label() {
        return label.copy();
    }

    /**
     * Goes back through the canonical constructor, so the new option gets its own label copy and
     * the id checks run again.
     */
    public UiOption copy() {
        return new UiOption(id, label, enabled);
    }
}
