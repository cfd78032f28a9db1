/*
 * Fabric common entry point: it hands CobblemonSupport a check for whether the "cobblemon" mod is
 * loaded, then looks up an optional showcase bootstrap class by name and calls its static
 * no-argument install(). If that class is absent, startup continues silently. Any other reflective
 * failure stops initialization with an IllegalStateException.
 */
package net.galvalor.brecher_core;

import java.lang.reflect.InvocationTargetException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.galvalor.brecher_core.compat.cobblemon.CobblemonSupport;

public final class BrecherCoreFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // A supplier is passed rather than a boolean, so the loaded-mod lookup runs whenever
        // CobblemonSupport evaluates it.
        CobblemonSupport.configure(() -> FabricLoader.getInstance().isModLoaded("cobblemon"));
        try {
            Class.forName("net.galvalor.brecher_core.showcase.FabricShowcaseCommonBootstrap")
                .getMethod("install")
                .invoke(null);
        } catch (ClassNotFoundException ignored) {
            // Showcase classes are optional; nothing to install when they are absent.
        } catch (ReflectiveOperationException exception) {
            // install() failures arrive wrapped in InvocationTargetException, so the real cause is
            // unwrapped. Lookup or access failures are kept as they are.
            Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getCause()
                : exception;
            throw new IllegalStateException(
                "Failed to install Brecher Core Fabric showcase registration",
                cause
            );
        }
    }
}
