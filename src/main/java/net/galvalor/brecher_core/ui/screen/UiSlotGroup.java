package net.galvalor.brecher_core.ui.screen;

import java.util.List;
import java.util.Objects;

/** Named group of slot definitions; the name must be non-blank and contain no '/'. */
public record UiSlotGroup(String name, List<UiSlotDefinition> slots) {
    public UiSlotGroup {
        Objects.requireNonNull(name, "name");
        // Blank covers empty and whitespace-only names. '/' is rejected anywhere in the name.
        if (name.isBlank() || name.indexOf('/') >= 0) throw new IllegalArgumentException("Slot group name is invalid");
        // Stored as an unmodifiable copy, so later changes to the caller's list are not seen.
        slots = List.copyOf(Objects.requireNonNull(slots, "slots"));
        if (slots.stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException("Slot definitions cannot be null");
    }
}
