package net.galvalor.brecher_core.ui.layout;

import net.galvalor.brecher_core.ui.UiInsets;

/** An axis-aligned rectangle in GUI pixels. */
public record UiRect(int x, int y, int width, int height) {
    public static final UiRect EMPTY = new UiRect(0, 0, 0, 0);

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    /** Shrinks the rectangle by the insets; sizes never go below zero. */
    public UiRect inset(UiInsets insets) {
        return new UiRect(x + insets.left(), y + insets.top(),
            Math.max(0, width - insets.horizontal()), Math.max(0, height - insets.vertical()));
    }

    /** The overlap of both rectangles; zero-sized when they do not overlap. */
    public UiRect intersect(UiRect other) {
        int left = Math.max(x, other.x);
        int top = Math.max(y, other.y);
        return new UiRect(left, top,
            Math.max(0, Math.min(right(), other.right()) - left),
            Math.max(0, Math.min(bottom(), other.bottom()) - top));
    }

    /** Half-open: the left and top edges are inside, the right and bottom edges are not. */
    public boolean contains(double pointX, double pointY) {
        return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
    }
}
