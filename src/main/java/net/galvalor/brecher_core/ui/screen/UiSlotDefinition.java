package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;

/** One item slot with its position and role; negative positions are only allowed for hidden slots. */
public record UiSlotDefinition(UiSlotPosition position, UiSlotRole role) {
    public UiSlotDefinition {
        Objects.requireNonNull(position, "position"); Objects.requireNonNull(role, "role");
        // A negative x or y requires HIDDEN. HIDDEN slots accept any position, so at() with a
        // negative coordinate throws.
        if ((position.x() < 0 || position.y() < 0) && role != UiSlotRole.HIDDEN) {
            throw new IllegalArgumentException("Negative slot positions require the HIDDEN role");
        }
    }
    public static UiSlotDefinition at(int x, int y) { return new UiSlotDefinition(new UiSlotPosition(x, y), UiSlotRole.NORMAL); }
    public static UiSlotDefinition hidden(int x, int y) { return new UiSlotDefinition(new UiSlotPosition(x, y), UiSlotRole.HIDDEN); }
}
