/*
 * Data-table header: a non-empty, immutable list of columns with unique ids, plus a selection
 * mode. of sets the selection mode to NONE.
 */
package net.galvalor.brecher_core.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record UiDataTableSpec(List<UiDataColumn> columns, UiDataTableSpec.Selection selection) {
    public enum Selection { NONE, SINGLE, MULTIPLE }
    public UiDataTableSpec {
        columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
        if (columns.isEmpty()) throw new IllegalArgumentException("Data table needs columns");
        // Collecting the ids into a HashSet finds duplicates: columns a, b, a give a set of size 2
        // against a list of 3, so the constructor throws.
        if (columns.stream().anyMatch(Objects::isNull) || new HashSet<>(
                columns.stream().map(UiDataColumn::id).toList()).size() != columns.size())
            throw new IllegalArgumentException("Data table columns need unique ids");
        Objects.requireNonNull(selection, "selection");
    }
    public static UiDataTableSpec of(List<UiDataColumn> columns) {
        return new UiDataTableSpec(columns, Selection.NONE);
    }
}
