package net.galvalor.brecher_core.ui;

/**
 * AUTO is the layout used by UiFormSpec.AUTO and auto().
 */
public enum UiFormLayout {
    /** Layout chosen automatically. */
    AUTO,
    /** Labels above fields. */
    STACKED,
    /** One aligned column at the requested label width. */
    ALIGNED
}
