/*
 * Carries the space offered to a node being measured, plus the theme and text metrics it needs;
 * construction rejects negative sizes and null theme or metrics, while zero sizes are allowed.
 */
package net.galvalor.brecher_core.ui.layout;

import java.util.Objects;

import net.galvalor.brecher_core.ui.theme.UiTheme;

/** Inputs required to measure a node without losing the available constraint. */
public record UiMeasureContext(
        int availableWidth,
        int availableHeight,
        UiTheme theme,
        UiTextMetrics textMetrics) {
    public UiMeasureContext {
        if (availableWidth < 0 || availableHeight < 0) {
            throw new IllegalArgumentException("Available size cannot be negative");
        }
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(textMetrics, "textMetrics");
    }
}
