/*
 * Describes a meter in one of three modes: a determinate fraction, an indeterminate state or a
 * count of active segments. Whatever the mode, the constructor keeps value between 0 and 1 and
 * activeSegments between 0 and segments.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

public record UiMeterSpec(UiMeterSpec.Mode mode, double value, int segments, int activeSegments) {
    public enum Mode { DETERMINATE, INDETERMINATE, SEGMENTED }

    public UiMeterSpec {
        Objects.requireNonNull(mode, "mode");
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Meter value must be finite and between zero and one");
        }
        if (segments < 1 || activeSegments < 0 || activeSegments > segments) {
            throw new IllegalArgumentException("Meter segment counts are invalid");
        }
    }

    public static UiMeterSpec determinate(double value) {
        // The single segment is active whenever value is above zero; for example, 0.25 gives 1
        // active of 1.
        return new UiMeterSpec(Mode.DETERMINATE, value, 1, value > 0 ? 1 : 0);
    }

    public static UiMeterSpec indeterminate() {
        return new UiMeterSpec(Mode.INDETERMINATE, 0, 1, 0);
    }

    public static UiMeterSpec segmented(int segments, int activeSegments) {
        // The value comes from the counts: segmented(4, 3) stores 0.75. With zero segments the
        // division gives a non-finite value, so the value check throws.
        return new UiMeterSpec(
                Mode.SEGMENTED,
                (double) activeSegments / segments,
                segments,
                activeSegments);
    }
}
