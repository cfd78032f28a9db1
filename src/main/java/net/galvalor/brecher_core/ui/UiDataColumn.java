/*
 * Immutable description of one data-table column: an id without '/', a title copied in and out, a
 * UiTableColumn width and a sortable flag.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiDataColumn(String id, Component title, UiTableColumn width, boolean sortable) {
    public UiDataColumn {
        Objects.requireNonNull(id, "id");
        if (id.isBlank() || id.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Column id must be non-blank and cannot contain '/'");
        }
        title = Objects.requireNonNull(title, "title").copy();
        Objects.requireNonNull(width, "width");
    }

    public static UiDataColumn of(String id, Component title, UiTableColumn width) {
        return new UiDataColumn(id, title, width, false);
    }

    /**
     * Returns a new column with only the sortable flag changed; of starts every column as not
     * sortable.
     */
    public UiDataColumn sortable(boolean value) { return new UiDataColumn(id, title, width, value); }

    @Override public Component title() { return title.copy(); }
}
