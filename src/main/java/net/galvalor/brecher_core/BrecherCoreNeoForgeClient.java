/*
 * Wires client-only rendering. install turns on the edit-box text shadow hook, registers one HUD
 * layer drawn above all others on the mod bus, and listens on the game bus to draw the HUD again
 * after each screen renders. It then reflectively installs an optional client showcase.
 */
package net.galvalor.brecher_core;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.galvalor.brecher_core.client.DeclarativeMenuScreen;
import net.galvalor.brecher_core.client.DeclarativeScreen;
import net.galvalor.brecher_core.client.MinecraftHudRenderer;
import net.galvalor.brecher_core.client.NeoForgeEditBoxTextShadow;

public final class BrecherCoreNeoForgeClient {
	private BrecherCoreNeoForgeClient() {}

	static void install(IEventBus modBus) {
		NeoForgeEditBoxTextShadow.install();
		installListeners(modBus, NeoForge.EVENT_BUS);
		installShowcaseIfPresent(modBus);
	}

	/**
	 * A null modBus throws before anything is registered. A null gameBus throws only after the HUD
	 * layer listener is already on modBus.
	 */
	static void installListeners(IEventBus modBus, IEventBus gameBus) {
		Objects.requireNonNull(modBus, "modBus").addListener(BrecherCoreNeoForgeClient::registerHud);
		Objects.requireNonNull(gameBus, "gameBus").addListener(BrecherCoreNeoForgeClient::renderHudOverScreen);
	}

	static void registerHud(RegisterGuiLayersEvent event) {
		// The layer id is the mod id with path "overlays". Each frame it calls
		// MinecraftHudRenderer.render, which draws the WORLD-phase overlays.
		event.registerAboveAll(
			ResourceLocation.fromNamespaceAndPath(BrecherCore.MOD_ID, "overlays"),
			(graphics, deltaTracker) -> MinecraftHudRenderer.render(
				graphics,
				deltaTracker.getGameTimeDeltaPartialTick(false)));
	}

	static void renderHudOverScreen(ScreenEvent.Render.Post event) {
		// The library's own declarative screens are skipped here.
		if (event.getScreen() instanceof DeclarativeScreen
			|| event.getScreen() instanceof DeclarativeMenuScreen) {
			return;
		}
		// Every other screen gets the OVER_SCREEN pass after it finishes drawing, so those
		// overlays land on top of it.
		MinecraftHudRenderer.renderOverScreen(event.getGuiGraphics(), event.getPartialTick());
	}

	static void installShowcaseIfPresent(IEventBus modBus) {
		try {
			Class.forName("net.galvalor.brecher_core.showcase.NeoForgeShowcaseBootstrap")
				.getMethod("install", IEventBus.class)
				.invoke(null, modBus);
		} catch (ClassNotFoundException ignored) {
			// The showcase is optional; nothing to install.
		} catch (ReflectiveOperationException exception) {
			// Unlike the common bootstrap, this path wraps the reflective exception as is, so an
			// InvocationTargetException stays in the cause chain.
			throw new IllegalStateException("Failed to install Brecher Core NeoForge showcase", exception);
		}
	}
}
