/*
 * Supplies rects, each frame, that HUD overlays are placed to avoid.
 */
package net.galvalor.brecher_core.ui.hud;

import java.util.List;

import net.galvalor.brecher_core.ui.layout.UiRect;

@FunctionalInterface
public interface HudSafeAreaProvider {
	List<UiRect> safeAreas(HudRenderContext context);
}
