/*
 * Immutable width and height bounds, each given as a minimum, preferred and maximum value, plus a
 * grow weight. Every way to build one, including the static factories and withGrow, passes through
 * the compact constructor's checks. So every instance keeps 0 <= min <= preferred <= max on both
 * axes and a finite weight of zero or more.
 */
package net.galvalor.brecher_core.ui;

public record UiSizeConstraints(
        int minWidth,
        int preferredWidth,
        int maxWidth,
        int minHeight,
        int preferredHeight,
        int maxHeight,
        float growWeight
) {
    /**
     * Delegates with grow weight 0, so the same checks apply.
     */
    public UiSizeConstraints(
            int minWidth,
            int preferredWidth,
            int maxWidth,
            int minHeight,
            int preferredHeight,
            int maxHeight
    ) {
        this(minWidth, preferredWidth, maxWidth, minHeight, preferredHeight, maxHeight, 0f);
    }

    /**
     * Checks run in this order, so (5, 3, 10, ...) fails on preferred 3 being below minimum 5
     * before the maximum is looked at. The isFinite test rejects NaN and infinities, which the < 0
     * comparison alone would let through.
     */
    public UiSizeConstraints {
        if (minWidth < 0 || minHeight < 0) {
            throw new IllegalArgumentException("Minimum size cannot be negative");
        }
        if (preferredWidth < minWidth || preferredHeight < minHeight) {
            throw new IllegalArgumentException("Preferred size must meet minimum");
        }
        if (maxWidth < preferredWidth || maxHeight < preferredHeight) {
            throw new IllegalArgumentException("Maximum size must meet preferred");
        }
        if (!Float.isFinite(growWeight) || growWeight < 0f) {
            throw new IllegalArgumentException("Growth weight must be finite and non-negative");
        }
    }

    /**
     * Imposes nothing: minimum and preferred are 0, Integer.MAX_VALUE serves as an unbounded
     * maximum, and the weight is 0.
     */
    public static UiSizeConstraints content() {
        return new UiSizeConstraints(
                0, 0, Integer.MAX_VALUE,
                0, 0, Integer.MAX_VALUE,
                0f
        );
    }

    /**
     * Minimum, preferred and maximum are equal, so only a negative width or height can throw.
     */
    public static UiSizeConstraints fixed(int width, int height) {
        return new UiSizeConstraints(width, width, width, height, height, height, 0f);
    }

    public static UiSizeConstraints range(
            int minWidth,
            int preferredWidth,
            int maxWidth,
            int minHeight,
            int preferredHeight,
            int maxHeight
    ) {
        return new UiSizeConstraints(
                minWidth, preferredWidth, maxWidth,
                minHeight, preferredHeight, maxHeight,
                0f
        );
    }

    /**
     * Unbounded sizes like content(), but with the given weight.
     */
    public static UiSizeConstraints grow(float growWeight) {
        return new UiSizeConstraints(
                0, 0, Integer.MAX_VALUE,
                0, 0, Integer.MAX_VALUE,
                growWeight
        );
    }

    /**
     * A negative width or height fails the preferred-meets-minimum check, since minimum is 0.
     */
    public static UiSizeConstraints preferred(int width, int height) {
        return range(0, width, Integer.MAX_VALUE, 0, height, Integer.MAX_VALUE);
    }

    public static UiSizeConstraints width(int min, int preferred, int max) {
        return range(min, preferred, max, 0, 0, Integer.MAX_VALUE);
    }

    public static UiSizeConstraints height(int min, int preferred, int max) {
        return range(0, 0, Integer.MAX_VALUE, min, preferred, max);
    }

    /**
     * The size fields were already validated, so only the new weight can make this throw.
     */
    public UiSizeConstraints withGrow(float growWeight) {
        return new UiSizeConstraints(
                minWidth,
                preferredWidth,
                maxWidth,
                minHeight,
                preferredHeight,
                maxHeight,
                growWeight
        );
    }
}
