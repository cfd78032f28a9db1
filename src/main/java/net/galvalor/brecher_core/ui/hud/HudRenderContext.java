/*
 * Viewport, phase and environment handed to safe-area providers for one frame; each component is
 * required to be non-null.
 */
package net.galvalor.brecher_core.ui.hud;

import net.galvalor.brecher_core.ui.layout.UiRect;

public record HudRenderContext(
		UiRect viewport,
		HudRenderPhase phase,
		HudEnvironment environment
) {
	public HudRenderContext {
		java.util.Objects.requireNonNull(viewport, "viewport");
		java.util.Objects.requireNonNull(phase, "phase");
		java.util.Objects.requireNonNull(environment, "environment");
	}
}
