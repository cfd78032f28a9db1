/*
 * Turns a vertical wheel delta into a step of one page. The current page and the page count are
 * read from suppliers, and the chosen page is reported through a callback; the spec itself stores
 * no page.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/** Maps wheel scrolling onto page changes. */
public final class UiWheelPaginationSpec {
    private final IntSupplier currentPage; private final IntSupplier pageCount;
    private final IntConsumer onPageChanged;

    private UiWheelPaginationSpec(IntSupplier currentPage, IntSupplier pageCount,
                                  IntConsumer onPageChanged) {
        this.currentPage = Objects.requireNonNull(currentPage, "currentPage");
        this.pageCount = Objects.requireNonNull(pageCount, "pageCount");
        this.onPageChanged = Objects.requireNonNull(onPageChanged, "onPageChanged");
    }
    public static UiWheelPaginationSpec of(IntSupplier currentPage, IntSupplier pageCount,
                                           IntConsumer onPageChanged) {
        return new UiWheelPaginationSpec(currentPage, pageCount, onPageChanged);
    }
    public int currentPage() { return currentPage.getAsInt(); }
    public int pageCount() { return pageCount.getAsInt(); }

    /** Applies one wheel notch and reports whether the page changed. */
    public boolean scroll(double scrollY) {
        // NaN, infinite and zero deltas change nothing, and neither does any scroll when there are
        // fewer than two pages.
        if (!Double.isFinite(scrollY) || scrollY == 0) return false;
        int count = pageCount();
        if (count <= 1) return false;
        // Example: with count 5 and currentPage 7, the page clamps to 4. A positive scrollY then
        // gives 3, while a negative one stays at 4 and returns false without calling
        // onPageChanged.
        int page = Math.max(0, Math.min(count - 1, currentPage()));
        int next = Math.max(0, Math.min(count - 1, page + (scrollY > 0 ? -1 : 1)));
        if (next == page) return false;
        onPageChanged.accept(next);
        return true;
    }
}
