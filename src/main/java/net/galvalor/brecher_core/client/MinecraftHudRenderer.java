/*
 * Draws registered HUD overlays in two passes, one at the world layer and one over open screens,
 * and both passes share the same static state. Each pass first closes lifecycles whose keys are no
 * longer registered. It then asks BrecherHud for frames, given the viewport, the safe areas, the
 * phase, the game environment and the font metrics. For each frame it updates that overlay's
 * custom-widget lifecycle when the tree or layout changed, then renders the tree so custom widgets
 * can draw before and after their children. A failing overlay is logged once and skipped, so the
 * others still draw.
 */
package net.galvalor.brecher_core.client;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.custom.CustomWidgetLifecycle;
import net.galvalor.brecher_core.ui.hud.BrecherHud;
import net.galvalor.brecher_core.ui.hud.HudEnvironment;
import net.galvalor.brecher_core.ui.hud.HudOverlayFrame;
import net.galvalor.brecher_core.ui.hud.HudRenderPhase;
import net.galvalor.brecher_core.ui.layout.UiRect;

import org.slf4j.Logger;

/** Bridge that draws Brecher HUD overlays with Minecraft's immediate-mode graphics. */
public final class MinecraftHudRenderer {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final MinecraftUiRenderer RENDERER = new MinecraftUiRenderer();
	/**
	 * Keyed by each overlay's qualified key. An entry lives until its key leaves BrecherHud's
	 * registered set.
	 */
	private static final Map<UiKey, LifecycleEntry> LIFECYCLES = new HashMap<>();
	/**
	 * Holds keys whose failure was already logged. A key is cleared when its lifecycle is closed,
	 * so a re-registered overlay can log again.
	 */
	private static final Set<UiKey> FAILURE_LOGGED = new HashSet<>();
	private static long frame;

	private static final class LifecycleEntry {
		private final CustomWidgetLifecycle lifecycle;
		/**
		 * The last tree and layout given to the lifecycle, compared by identity.
		 */
		private Object tree;
		private Object layout;

		private LifecycleEntry(CustomWidgetLifecycle lifecycle) {
			this.lifecycle = lifecycle;
		}
	}

	private MinecraftHudRenderer() {
	}

	public static void render(GuiGraphics graphics, float partialTick) {
		renderVisibleOverlays(graphics, partialTick, HudRenderPhase.WORLD);
	}

	public static void renderOverScreen(GuiGraphics graphics, float partialTick) {
		renderVisibleOverlays(graphics, partialTick, HudRenderPhase.OVER_SCREEN);
	}

	private static void renderVisibleOverlays(
		GuiGraphics graphics,
		float partialTick,
		HudRenderPhase phase) {
		Minecraft minecraft = Minecraft.getInstance();
		UiRect viewport = new UiRect(
			0,
			0,
			minecraft.getWindow().getGuiScaledWidth(),
			minecraft.getWindow().getGuiScaledHeight());
		Set<UiKey> registered = BrecherHud.registeredKeys();
		Set<UiKey> removed = new HashSet<>(LIFECYCLES.keySet());
		removed.removeAll(registered);
		for (UiKey key : removed) {
			// A failing close is logged but does not stop the removal, and the finally block drops
			// the key from the logged set either way.
			LifecycleEntry entry = LIFECYCLES.remove(key);
			try {
				entry.lifecycle.close();
			} catch (RuntimeException exception) {
				logFailure(key, "close", exception);
			} finally {
				FAILURE_LOGGED.remove(key);
			}
		}
		MinecraftUiGraphics adapter = new MinecraftUiGraphics(graphics);
		HudEnvironment environment = new HudEnvironment(
			minecraft.level != null,
			minecraft.screen != null,
			minecraft.gui.getDebugOverlay().showDebugScreen(),
			minecraft.player != null && minecraft.player.isSpectator(),
			minecraft.options.hideGui);
		for (HudOverlayFrame overlay : BrecherHud.frames(
			viewport,
			MinecraftHudSafeAreas.current(),
			phase,
			environment,
			metrics(minecraft.font))) {
			try {
				LifecycleEntry entry = LIFECYCLES.computeIfAbsent(
					overlay.qualifiedKey(),
					ignored -> new LifecycleEntry(new CustomWidgetLifecycle()));
				// Reconcile only when the tree or layout instance has changed.
				if (entry.layout != overlay.layout() || entry.tree != overlay.tree()) {
					entry.lifecycle.update(overlay.tree(), overlay.layout(), adapter);
					entry.layout = overlay.layout();
					entry.tree = overlay.tree();
				}
				RENDERER.render(
					graphics,
					overlay.tree(),
					overlay.layout(),
					overlay.theme(),
					-1,
					-1,
					false,
					(node, layerPhase) -> {
						// Only CUSTOM_WIDGET nodes are forwarded, and the renderer's layer phase
						// maps one-to-one onto the lifecycle's render phase.
						if (node.type() == UiNodeType.CUSTOM_WIDGET) {
							entry.lifecycle.render(
								node.requiredKey(),
								layerPhase
										== MinecraftUiRenderer.LayerPhase.BEFORE_CHILDREN
									? CustomWidgetLifecycle.RenderPhase.BEFORE_CHILDREN
									: CustomWidgetLifecycle.RenderPhase.AFTER_CHILDREN,
								adapter,
								frame,
								partialTick,
								-1,
								-1);
						}
					});
			} catch (RuntimeException exception) {
				// The catch covers both the lifecycle update and the render. The overlay is
				// skipped for this pass only and is tried again on the next.
				logFailure(overlay.qualifiedKey(), "render", exception);
			}
		}
		// Advance the frame clock once per frame: at the world layer, or over screens when no level is loaded.
		if (phase == HudRenderPhase.WORLD || minecraft.level == null) {
			// With a level loaded, only the WORLD pass increments the counter. Without one, the
			// OVER_SCREEN pass does.
			frame++;
		}
	}

	/** Logs HUD failures once per overlay so one broken provider cannot spam the log. */
	private static void logFailure(UiKey key, String stage, RuntimeException exception) {
		if (FAILURE_LOGGED.add(key)) {
			LOGGER.error(
				"Brecher HUD overlay {} failed in {}; skipping it this frame (logged once)",
				key,
				stage,
				exception);
		}
	}

	private static MinecraftFontMetrics fontMetrics;
	private static Font measuredFont;

	private static MinecraftFontMetrics metrics(Font font) {
		// The cached metrics are reused while Minecraft's font is the same instance, and rebuilt
		// when that instance changes.
		if (fontMetrics == null || measuredFont != font) {
			measuredFont = font;
			fontMetrics = new MinecraftFontMetrics(font);
		}
		return fontMetrics;
	}
}
