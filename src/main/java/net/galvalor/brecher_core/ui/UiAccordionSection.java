/*
 * Describes one accordion section as an immutable record. The compact constructor rejects a null
 * id, a blank id or an id containing '/'. The label is copied when stored and again on each read,
 * so callers never hold the stored Component.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiAccordionSection(
        String id,
        Component label,
        UiNode content,
        boolean enabled) {

    public UiAccordionSection {
        Objects.requireNonNull(id, "id");
        // '/' is refused here, as UiKey.child refuses it in a key segment.
        if (id.isBlank() || id.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Section id must be non-blank and cannot contain '/'");
        }
        label = Objects.requireNonNull(label, "label").copy();
        Objects.requireNonNull(content, "content");
    }

    public static UiAccordionSection of(String id, Component label, UiNode content) {
        return new UiAccordionSection(id, label, content, true);
    }

    @Override
    public Component label() {
        return label.copy();
    }
}
