/*
 * Chooses a form layout and a label width that must be at least 1. AUTO and stacked use width 96,
 * while aligned takes the width from the caller.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

public record UiFormSpec(UiFormLayout layout, int labelWidth) {
    public static final UiFormSpec AUTO = new UiFormSpec(UiFormLayout.AUTO, 96);

    public UiFormSpec {
        Objects.requireNonNull(layout, "layout");
        if (labelWidth < 1) {
            throw new IllegalArgumentException("Form label width must be positive");
        }
    }

    /**
     * Returns the shared AUTO constant rather than building a new instance.
     */
    public static UiFormSpec auto() { return AUTO; }
    public static UiFormSpec stacked() { return new UiFormSpec(UiFormLayout.STACKED, 96); }
    public static UiFormSpec aligned(int labelWidth) {
        return new UiFormSpec(UiFormLayout.ALIGNED, labelWidth);
    }
}
