/*
 * Roles a declared slot can take; only HIDDEN allows negative slot coordinates.
 */
package net.galvalor.brecher_core.ui.screen;

public enum UiSlotRole { NORMAL, OUTPUT, DISABLED, HIDDEN }
