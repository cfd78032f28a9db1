/*
 * A table column as a sizing kind plus one integer. The integer is a pixel size for FIXED, a
 * weight for WEIGHTED, and unused for CONTENT.
 */
package net.galvalor.brecher_core.ui;

public record UiTableColumn(Kind kind, int value) {
    public enum Kind {
        FIXED,
        CONTENT,
        WEIGHTED
    }

    /**
     * FIXED and WEIGHTED need a value of at least 1. CONTENT needs exactly 0, so content() is its
     * only valid form.
     */
    public UiTableColumn {
        if (kind == null) {
            throw new NullPointerException("kind");
        }
        if ((kind == Kind.FIXED || kind == Kind.WEIGHTED) && value < 1) {
            throw new IllegalArgumentException("Fixed size and weight must be positive");
        }
        if (kind == Kind.CONTENT && value != 0) {
            throw new IllegalArgumentException("Content columns have no value");
        }
    }

    public static UiTableColumn fixed(int pixels) { return new UiTableColumn(Kind.FIXED, pixels); }
    public static UiTableColumn content() { return new UiTableColumn(Kind.CONTENT, 0); }
    public static UiTableColumn weighted(int weight) { return new UiTableColumn(Kind.WEIGHTED, weight); }
}
