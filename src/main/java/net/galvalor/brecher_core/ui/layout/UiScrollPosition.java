/*
 * A scroll offset pair that rejects NaN and infinities and then clamps negatives to zero, so new
 * UiScrollPosition(-5, 3) holds (0, 3).
 */
package net.galvalor.brecher_core.ui.layout;

/** Non-negative viewport offsets retained for one scrollable node. */
public record UiScrollPosition(double x, double y) {
    public static final UiScrollPosition ZERO = new UiScrollPosition(0, 0);

    public UiScrollPosition {
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            throw new IllegalArgumentException("Scroll offsets must be finite");
        }
        x = Math.max(0, x);
        y = Math.max(0, y);
    }
}
