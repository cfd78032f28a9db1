/*
 * Holds a finite range with a positive step, and minimum may equal maximum.
 */
package net.galvalor.brecher_core.ui;

public record UiNumberRange(double minimum, double maximum, double step) {
    public UiNumberRange {
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum < minimum) {
            throw new IllegalArgumentException("Invalid numeric range");
        }
        if (!Double.isFinite(step) || step <= 0) {
            throw new IllegalArgumentException("Numeric step must be positive");
        }
    }

    /**
     * Pins a value into the range: from 0 to 10, 12 gives 10 and -3 gives 0; the step plays no
     * part.
     */
    public double clamp(double value) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
