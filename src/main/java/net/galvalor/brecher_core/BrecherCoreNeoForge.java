/*
 * Sets up the mod's startup wiring on NeoForge. The constructor gives the Cobblemon compatibility
 * layer a check for whether that mod is loaded. It then reflectively installs an optional common
 * showcase bootstrap, and on the physical client only it hands the mod bus to the client
 * installer.
 */
package net.galvalor.brecher_core;

import java.lang.reflect.InvocationTargetException;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.galvalor.brecher_core.compat.cobblemon.CobblemonSupport;

/** NeoForge composition root for the shared runtime and optional integrations. */
@Mod(BrecherCore.MOD_ID)
public final class BrecherCoreNeoForge {
	public BrecherCoreNeoForge(IEventBus modBus) {
		CobblemonSupport.configure(() -> ModList.get().isLoaded("cobblemon"));
		installShowcaseCommonIfPresent(modBus);
		if (FMLEnvironment.dist == Dist.CLIENT) {
			BrecherCoreNeoForgeClient.install(modBus);
		}
	}

	private static void installShowcaseCommonIfPresent(IEventBus modBus) {
		try {
			Class.forName("net.galvalor.brecher_core.showcase.NeoForgeShowcaseCommonBootstrap")
				.getMethod("install", IEventBus.class)
				.invoke(null, modBus);
		} catch (ClassNotFoundException ignored) {
			// The showcase is optional; nothing to install.
		} catch (ReflectiveOperationException exception) {
			// If the showcase class exists but lookup or invocation fails, startup stops. An
			// InvocationTargetException is unwrapped so the bootstrap's own error becomes the
			// reported cause.
			throw new IllegalStateException(
				"Failed to install Brecher Core NeoForge showcase registration",
				exception instanceof InvocationTargetException reflective
					? reflective.getCause()
					: exception);
		}
	}
}
