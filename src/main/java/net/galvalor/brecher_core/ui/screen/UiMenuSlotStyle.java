/*
 * The three slot styles a menu can choose from.
 */
package net.galvalor.brecher_core.ui.screen;

public enum UiMenuSlotStyle {
	THEMED_RECESSED,
	RESOURCE,
	NONE
}
