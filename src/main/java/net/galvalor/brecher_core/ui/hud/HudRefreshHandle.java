/*
 * Handle for one registered overlay: refresh() rebuilds its tree and close() unregisters it.
 */
package net.galvalor.brecher_core.ui.hud;

public interface HudRefreshHandle extends AutoCloseable {
	void refresh();

	@Override
	void close();
}
