/*
 * Immutable sort key pairing a non-blank column id with a direction. toggled() returns a new key
 * for the same column with the direction flipped.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

public record UiSort(String columnId, Direction direction) {
    public UiSort {
        Objects.requireNonNull(columnId, "columnId");
        if (columnId.isBlank()) {
            throw new IllegalArgumentException("Column id cannot be blank");
        }
        Objects.requireNonNull(direction, "direction");
    }

    /**
     * Each direction maps to the other, so toggling twice yields an equal sort.
     */
    public UiSort toggled() {
        return new UiSort(
                columnId,
                direction == Direction.ASCENDING
                        ? Direction.DESCENDING
                        : Direction.ASCENDING
        );
    }

    public enum Direction {
        ASCENDING,
        DESCENDING
    }
}
