/*
 * Wraps a UiVirtualListSpec with a column policy. fixed stores a positive column count. autoFit
 * stores a minimum cell width and uses Integer.MAX_VALUE as the column count to mark auto-fit.
 * Both factories check their own width or column argument first, then build the list spec, whose
 * builder checks items, factories, extent and overscan.
 */
package net.galvalor.brecher_core.ui;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Virtual list laid out as a grid with either a fixed column count or auto-fit columns. */
public final class UiVirtualGridSpec<T> {
    private final UiVirtualListSpec<T> items;
    private final int columns;
    /**
     * Only meaningful in auto-fit mode; fixed grids store 1 here.
     */
    private final int minimumCellWidth;

    private UiVirtualGridSpec(
        UiVirtualListSpec<T> items,
        int columns,
        int minimumCellWidth
    ) {
        this.items = items;
        this.columns = columns;
        this.minimumCellWidth = minimumCellWidth;
    }

    public static <T> UiVirtualGridSpec<T> fixed(
        List<T> items,
        Function<T, UiKey> keyFactory,
        BiFunction<UiKey, T, UiNode> cellFactory,
        int columns,
        int estimatedRowExtent,
        int overscan
    ) {
        // This runs before the list spec is built, so a bad column count fails before the items or
        // factories are checked.
        if (columns < 1) {
            throw new IllegalArgumentException(
                "Virtual grid columns must be positive"
            );
        }
        UiVirtualListSpec<T> source = UiVirtualListSpec
            .builder(items, keyFactory, cellFactory)
            .estimatedExtent(estimatedRowExtent)
            .overscan(overscan)
            .build();
        return new UiVirtualGridSpec<>(source, columns, 1);
    }

    public static <T> UiVirtualGridSpec<T> autoFit(
        List<T> items,
        Function<T, UiKey> keyFactory,
        BiFunction<UiKey, T, UiNode> cellFactory,
        int minimumCellWidth,
        int estimatedRowExtent,
        int overscan
    ) {
        if (minimumCellWidth < 1) {
            throw new IllegalArgumentException(
                "Minimum cell width must be positive"
            );
        }
        UiVirtualListSpec<T> source = UiVirtualListSpec
            .builder(items, keyFactory, cellFactory)
            .estimatedExtent(estimatedRowExtent)
            .overscan(overscan)
            .build();
        // Integer.MAX_VALUE columns marks auto-fit mode
        return new UiVirtualGridSpec<>(
            source,
            Integer.MAX_VALUE,
            minimumCellWidth
        );
    }

    /**
     * Package-private, so only code in this package can reach the underlying row spec.
     */
    UiVirtualListSpec<T> items() { return items; }

    public int columns() { return columns; }

    public int minimumCellWidth() { return minimumCellWidth; }

    /**
     * Auto-fit is not stored separately; it is read back from the column value that autoFit sets.
     */
    public boolean autoFit() { return columns == Integer.MAX_VALUE; }
}
