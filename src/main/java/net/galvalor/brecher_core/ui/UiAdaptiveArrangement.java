/*
 * Describes one way to lay out a container's children: row, column, fixed grid, auto grid or
 * split. It can also carry an optional child order and per-child grid spans. Instances come only
 * from the static factories. Each factory creates a Builder and sets its kind-specific values
 * through private setters. The caller then adds order and spans, and build copies everything into
 * immutable collections. The stored keys are not checked against real children here;
 * UiAdaptiveSpec.validateChildren does that later.
 */
package net.galvalor.brecher_core.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Container-relative adaptive authoring settings; the resolver supplies available size. */
public final class UiAdaptiveArrangement {
    public enum Kind { ROW, COLUMN, GRID, AUTO_GRID, SPLIT }

    private final Kind kind;
    private final int columns;
    private final int minimumCellWidth;
    private final double splitRatio;
    private final UiOrientation orientation;
    private final List<UiKey> order;
    private final Map<UiKey, Integer> spans;

    private UiAdaptiveArrangement(Builder builder) {
        this.kind = builder.kind;
        this.columns = builder.columns;
        this.minimumCellWidth = builder.minimumCellWidth;
        this.splitRatio = builder.splitRatio;
        this.orientation = builder.orientation;
        // The copies freeze the builder's state, so using the builder after build does not change
        // this instance. Map.copyOf does not keep the LinkedHashMap insertion order of the spans.
        this.order = List.copyOf(builder.order);
        this.spans = Map.copyOf(builder.spans);
    }

    public static Builder row() { return new Builder(Kind.ROW); }
    public static Builder column() { return new Builder(Kind.COLUMN); }
    public static Builder grid(int columns) {
        return new Builder(Kind.GRID).columns(columns);
    }
    public static Builder autoGrid(int minimumCellWidth) {
        return new Builder(Kind.AUTO_GRID).minimumCellWidth(minimumCellWidth);
    }
    /**
     * The one-argument split defaults to HORIZONTAL. The ratio must lie strictly between 0 and 1:
     * 0.5 is accepted, while 0 or 1 throws.
     */
    public static Builder split(double ratio) {
        return split(UiOrientation.HORIZONTAL, ratio);
    }
    public static Builder split(UiOrientation orientation, double ratio) {
        return new Builder(Kind.SPLIT).orientation(orientation).splitRatio(ratio);
    }

    public Kind kind() { return kind; }
    public int columns() { return columns; }
    public int minimumCellWidth() { return minimumCellWidth; }
    public double splitRatio() { return splitRatio; }
    public UiOrientation orientation() { return orientation; }
    public List<UiKey> order() { return order; }
    public Map<UiKey, Integer> spans() { return spans; }

    public static final class Builder {
        private final Kind kind;
        /**
         * These defaults remain for kinds whose factory does not set them; for example, a row
         * keeps columns 1 and ratio 0.5.
         */
        private int columns = 1;
        private int minimumCellWidth = 1;
        private double splitRatio = 0.5;
        private UiOrientation orientation = UiOrientation.HORIZONTAL;
        private List<UiKey> order = List.of();
        private final Map<UiKey, Integer> spans = new LinkedHashMap<>();

        private Builder(Kind kind) {
            this.kind = Objects.requireNonNull(kind, "kind");
        }

        /**
         * Private, so only grid(int) sets the column count. It does so before the caller can reach
         * span, which reads this value for its upper-bound check.
         */
        private Builder columns(int value) {
            if (value < 1) throw new IllegalArgumentException(
                    "Adaptive grid columns must be positive");
            this.columns = value;
            return this;
        }

        private Builder minimumCellWidth(int value) {
            if (value < 1) throw new IllegalArgumentException(
                    "Adaptive cell width must be positive");
            this.minimumCellWidth = value;
            return this;
        }

        private Builder splitRatio(double value) {
            // isFinite must come first, because NaN would pass the range test: every comparison
            // with NaN is false.
            if (!Double.isFinite(value) || value <= 0.0 || value >= 1.0) {
                throw new IllegalArgumentException(
                        "Adaptive split ratio must be between zero and one");
            }
            this.splitRatio = value;
            return this;
        }

        private Builder orientation(UiOrientation value) {
            this.orientation = Objects.requireNonNull(value, "orientation");
            return this;
        }

        public Builder order(UiKey... keys) {
            return order(List.of(keys));
        }

        public Builder order(List<UiKey> keys) {
            // Each call replaces the previous order rather than adding to it. Comparing the
            // distinct count with the size finds duplicates: [a, b, a] gives 2 against 3 and
            // throws.
            this.order = List.copyOf(Objects.requireNonNull(keys, "keys"));
            if (order.stream().anyMatch(Objects::isNull)
                    || order.stream().distinct().count() != order.size()) {
                throw new IllegalArgumentException(
                        "Adaptive order keys must be non-null and unique");
            }
            return this;
        }

        public Builder span(UiKey key, int span) {
            Objects.requireNonNull(key, "key");
            if (span < 1) throw new IllegalArgumentException("Adaptive spans must be positive");
            // Spans are allowed only for GRID and AUTO_GRID. For AUTO_GRID no upper bound is
            // checked, because its columns field stays at the default 1.
            if (kind != Kind.GRID && kind != Kind.AUTO_GRID) {
                throw new IllegalArgumentException("Adaptive spans require a grid arrangement");
            }
            // With grid(3), span 3 is accepted and span 4 throws.
            if (kind == Kind.GRID && span > columns) {
                throw new IllegalArgumentException("Adaptive span cannot exceed fixed-grid columns");
            }
            // Giving the same key again overwrites its earlier span.
            spans.put(key, span);
            return this;
        }

        public UiAdaptiveArrangement build() {
            return new UiAdaptiveArrangement(this);
        }
    }
}
