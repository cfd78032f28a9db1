/*
 * Narration levels a sink receives: SILENT, POLITE or INTERRUPT.
 */
package net.galvalor.brecher_core.ui.screen;

public enum UiNarrationPolicy {
	SILENT,
	POLITE,
	INTERRUPT
}
