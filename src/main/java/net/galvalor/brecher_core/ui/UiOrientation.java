/*
 * Two orientations, HORIZONTAL and VERTICAL, with no behavior attached.
 */
package net.galvalor.brecher_core.ui;

public enum UiOrientation {
    HORIZONTAL,
    VERTICAL
}
