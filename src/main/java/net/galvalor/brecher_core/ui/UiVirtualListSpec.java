/*
 * Holds an item list, a key function, a row function and sizing settings for a virtualized list,
 * built through a Builder that checks each setting. materializeRows turns every item into a keyed
 * UiNode row. It requires unique, non-null keys and stamps the item key onto any row that has
 * none. Unless changed, settings are an extent of 20, an overscan of 2 and FIXED mode.
 */
package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Data model for a virtualized list whose rows are built from keyed items. */
public final class UiVirtualListSpec<T> {
    private final List<T> items;
    private final Function<T, UiKey> keyFactory;
    private final BiFunction<UiKey, T, UiNode> rowFactory;
    private final int estimatedExtent;
    private final int overscan;
    private final UiVirtualExtentMode extentMode;

    private UiVirtualListSpec(Builder<T> builder) {
        this.items = List.copyOf(builder.items);
        this.keyFactory = builder.keyFactory;
        this.rowFactory = builder.rowFactory;
        this.estimatedExtent = builder.estimatedExtent;
        this.overscan = builder.overscan;
        this.extentMode = builder.extentMode;
    }

    public static <T> Builder<T> builder(
        List<T> items,
        Function<T, UiKey> keyFactory,
        BiFunction<UiKey, T, UiNode> rowFactory
    ) {
        return new Builder<>(items, keyFactory, rowFactory);
    }

    public List<T> items() { return items; }
    public int estimatedExtent() { return estimatedExtent; }
    public int overscan() { return overscan; }
    public UiVirtualExtentMode extentMode() { return extentMode; }

    /**
     * Rebuilds every row on each call, in item order. It throws on the first failing item, so it
     * never returns a partial list.
     */
    List<UiNode> materializeRows() {
        List<UiNode> rows = new ArrayList<>(items.size());
        // Holds only the keys seen in this pass; duplicates are found through UiKey's equals and
        // hashCode.
        HashSet<UiKey> keys = new HashSet<>();
        for (T item : items) {
            UiKey key = Objects.requireNonNull(keyFactory.apply(item), "virtual item key");
            if (!keys.add(key)) {
                throw new IllegalArgumentException(
                    "Duplicate virtual item key: " + key
                );
            }
            UiNode row = Objects.requireNonNull(
                rowFactory.apply(key, item),
                "virtual row"
            );
            // A row that carries its own key must carry exactly the item key. For example, item
            // key a with a row keyed b fails.
            if (row.key().isPresent() && !row.requiredKey().equals(key)) {
                throw new IllegalArgumentException(
                    "Virtual row key does not match item key: " + key
                );
            }
            if (row.key().isEmpty()) {
                // A row without a key is rebuilt with the item key, so every returned row is keyed
                // and can be indexed by UiTreeValidator.
                row = row.toBuilder().key(key).build();
            }
            rows.add(row);
        }
        return List.copyOf(rows);
    }

    public static final class Builder<T> {
        private final List<T> items;
        private final Function<T, UiKey> keyFactory;
        private final BiFunction<UiKey, T, UiNode> rowFactory;
        private int estimatedExtent = 20;
        private int overscan = 2;
        private UiVirtualExtentMode extentMode = UiVirtualExtentMode.FIXED;

        private Builder(
            List<T> items,
            Function<T, UiKey> keyFactory,
            BiFunction<UiKey, T, UiNode> rowFactory
        ) {
            // Items are copied when the builder is made, so later changes to the caller's list are
            // not seen. A null element also fails here.
            this.items = List.copyOf(Objects.requireNonNull(items, "items"));
            this.keyFactory = Objects.requireNonNull(keyFactory, "keyFactory");
            this.rowFactory = Objects.requireNonNull(rowFactory, "rowFactory");
        }

        public Builder<T> estimatedExtent(int value) {
            if (value < 1) {
                throw new IllegalArgumentException(
                    "Estimated extent must be positive"
                );
            }
            this.estimatedExtent = value;
            return this;
        }

        public Builder<T> overscan(int value) {
            // Both bounds are inclusive: 0 and 64 pass, -1 and 65 fail.
            if (value < 0 || value > 64) {
                throw new IllegalArgumentException(
                    "Overscan must be between 0 and 64"
                );
            }
            this.overscan = value;
            return this;
        }

        public Builder<T> extentMode(UiVirtualExtentMode value) {
            this.extentMode = Objects.requireNonNull(value, "extentMode");
            return this;
        }

        public UiVirtualListSpec<T> build() {
            return new UiVirtualListSpec<>(this);
        }
    }
}
