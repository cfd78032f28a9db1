package net.galvalor.brecher_core.ui.hud;

/** When in the host frame a HUD is composed. */
public enum HudRenderPhase {
	/** Composed into the world-space HUD pass. */
	WORLD,
	/** Composed above the current screen. */
	OVER_SCREEN
}
