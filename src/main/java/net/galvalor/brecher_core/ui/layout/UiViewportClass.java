/*
 * Buckets a width into three classes: below 360 is COMPACT, 360 to 539 is MEDIUM, and 540 or more
 * is WIDE.
 */
package net.galvalor.brecher_core.ui.layout;

/** Stable horizontal breakpoints. */
public enum UiViewportClass {
    COMPACT,
    MEDIUM,
    WIDE;

    public static UiViewportClass fromWidth(int width) {
        if (width < 360) {
            return COMPACT;
        }
        if (width < 540) {
            return MEDIUM;
        }
        return WIDE;
    }
}
