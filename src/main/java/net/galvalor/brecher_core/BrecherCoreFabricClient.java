/*
 * Fabric client entry point: it draws the mod's HUD on the in-game HUD every frame and again on
 * top of most opened screens, then optionally installs a client showcase. The overlay hook is
 * attached separately to each screen after it initializes. Screens of the mod's own declarative
 * types never receive it. The showcase bootstrap is found by class name, and its absence is not an
 * error.
 */
package net.galvalor.brecher_core;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.galvalor.brecher_core.client.DeclarativeMenuScreen;
import net.galvalor.brecher_core.client.DeclarativeScreen;
import net.galvalor.brecher_core.client.MinecraftHudRenderer;

public final class BrecherCoreFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The lambda's partial tick comes from the delta tracker, so MinecraftHudRenderer.render
        // receives a float rather than the tracker itself.
        HudRenderCallback.EVENT.register((graphics, deltaTracker) ->
            MinecraftHudRenderer.render(graphics, deltaTracker.getGameTimeDeltaPartialTick(false))
        );
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Returning here means no after-render overlay is registered on declarative screens.
            if (screen instanceof DeclarativeScreen || screen instanceof DeclarativeMenuScreen) {
                return;
            }
            // The listener belongs to this screen instance's own render event, so the overlay is
            // drawn after that screen's content, using the screen's partial tick.
            ScreenEvents.afterRender(screen).register((ignored, graphics, mouseX, mouseY, partialTick) ->
                MinecraftHudRenderer.renderOverScreen(graphics, partialTick)
            );
        });
        installShowcaseIfPresent();
    }

    private static void installShowcaseIfPresent() {
        try {
            Class.forName("net.galvalor.brecher_core.showcase.FabricShowcaseBootstrap")
                .getMethod("install")
                .invoke(null);
        } catch (ClassNotFoundException ignored) {
            // Showcase classes are optional; nothing to install when they are absent.
        } catch (ReflectiveOperationException exception) {
            // The exception is wrapped as is, so a failure thrown inside install() shows up as the
            // InvocationTargetException's cause.
            throw new IllegalStateException("Failed to install Brecher Core Fabric showcase", exception);
        }
    }
}
