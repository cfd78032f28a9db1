package net.galvalor.brecher_core.ui.screen;

/** Width tier of a window. Compact, medium, and wide are fixed maximums; {@link #FLUID} has no fixed limit. */
public enum UiWindowSize {
    /**
     * FLUID stores Integer.MAX_VALUE, so adding any positive margin overflows to a negative int.
     * CONTENT stores 0.
     */
    CONTENT(0), COMPACT(320), MEDIUM(420), WIDE(560), FLUID(Integer.MAX_VALUE);

    private final int maximumWidth;

    UiWindowSize(int maximumWidth) {
        this.maximumWidth = maximumWidth;
    }

    /** Raw maximum width of this tier. */
    public int maximumWidth() {
        return maximumWidth;
    }
}
