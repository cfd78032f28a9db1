package net.galvalor.brecher_core.ui;

/** How a visible stack contributes vanilla item metadata to its tooltip. */
public enum UiItemTooltipPolicy {
    VANILLA,
    /** Append vanilla item lines after authored lines. */
    APPEND,
    /** Replace authored item lines with vanilla item lines. */
    REPLACE
}
