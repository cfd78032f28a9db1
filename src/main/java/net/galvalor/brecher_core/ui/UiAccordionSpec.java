/*
 * Holds one flag, multiple; SINGLE (false) and MULTIPLE (true) are the ready-made values for
 * accordions.
 */
package net.galvalor.brecher_core.ui;

/** Disclosure structure for one accordion. */
public record UiAccordionSpec(boolean multiple) {
    public static final UiAccordionSpec SINGLE = new UiAccordionSpec(false);
    public static final UiAccordionSpec MULTIPLE = new UiAccordionSpec(true);
}
