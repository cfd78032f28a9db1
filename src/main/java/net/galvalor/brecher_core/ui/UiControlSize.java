package net.galvalor.brecher_core.ui;

/**
 * Declared from densest to most comfortable, so ordinals follow that order.
 */
public enum UiControlSize {
    /** Densest control size. */
    DENSE,
    /** Balanced control size. */
    COMPACT,
    /** Comfortable control size. */
    STANDARD
}
