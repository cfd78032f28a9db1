/*
 * Wraps one required row alignment for a wrap flow; START is the ready-made START-aligned value.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

/** Row alignment for a wrap flow. */
public record UiFlowSpec(UiAlignment.Horizontal rowAlignment) {
    public static final UiFlowSpec START = new UiFlowSpec(UiAlignment.Horizontal.START);

    public UiFlowSpec {
        Objects.requireNonNull(rowAlignment, "rowAlignment");
    }
}
