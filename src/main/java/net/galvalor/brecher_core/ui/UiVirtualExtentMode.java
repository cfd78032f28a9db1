package net.galvalor.brecher_core.ui;

/** Row-size strategy for a virtualized list. */
public enum UiVirtualExtentMode {
    /** Use the stable estimated row extent for scrolling and placement. */
    FIXED,
    /** Reuse the previous retained row heights, estimating rows not yet realized. */
    MEASURED
}
