/*
 * One data-table row: an id without '/', an immutable list of cell nodes and an enabled flag. of
 * creates an enabled row.
 */
package net.galvalor.brecher_core.ui;

import java.util.List;
import java.util.Objects;

public record UiDataRow(String id, List<UiNode> cells, boolean enabled) {
    public UiDataRow {
        Objects.requireNonNull(id, "id");
        if (id.isBlank() || id.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Row id must be non-blank and cannot contain '/'");
        }
        // Because the list is copied, later changes to the caller's list do not reach the row.
        cells = List.copyOf(Objects.requireNonNull(cells, "cells"));
        if (cells.stream().anyMatch(Objects::isNull)) throw new NullPointerException("cells");
    }
    public static UiDataRow of(String id, UiNode... cells) { return new UiDataRow(id, List.of(cells), true); }
}
