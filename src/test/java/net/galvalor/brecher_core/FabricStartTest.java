/*
 * Checks both Fabric initializers: the common one makes Cobblemon detection follow FabricLoader,
 * and the client one makes phase-tagged HUD overlays draw through the HUD callback and over
 * vanilla screens. Each test gets a fresh scope with one always-visible overlay per render phase.
 * Cleanup closes that scope, clears the screen and resets the detector, so nothing from one test
 * draws in the next.
 */
package net.galvalor.brecher_core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.galvalor.brecher_core.client.DeclarativeScreen;
import net.galvalor.brecher_core.compat.cobblemon.CobblemonSupport;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.hud.BrecherHud;
import net.galvalor.brecher_core.ui.hud.HudAnchor;
import net.galvalor.brecher_core.ui.hud.HudOverlaySpec;
import net.galvalor.brecher_core.ui.hud.HudRenderPhase;
import net.galvalor.brecher_core.ui.hud.HudScope;
import net.galvalor.brecher_core.ui.hud.HudVisibilityPolicy;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 1: the Fabric entrypoints. Fabric events keep listeners for the JVM's life, so draws are counted relative. */
class FabricStartTest {
    private final Minecraft mc = Minecraft.getInstance();
    private HudScope scope;

    @BeforeEach
    void registerOverlays() {
        scope = BrecherHud.openScope(ResourceLocation.fromNamespaceAndPath("fabric_start_test", "hud"));
        for (HudRenderPhase phase : HudRenderPhase.values()) {
            // Text is "fabric-" plus the phase name, for example "fabric-WORLD", which draws()
            // counts by exact match.
            scope.register(HudOverlaySpec.builder(UiKey.of(phase.name().toLowerCase()), HudAnchor.TOP_LEFT,
                    () -> Ui.text("fabric-" + phase)).renderPhase(phase)
                .visibilityPolicy(HudVisibilityPolicy.ALWAYS).build());
        }
    }

    @AfterEach
    void cleanUp() {
        // Closing the scope drops this test's overlays before the next test registers its own set
        // under the same scope id.
        scope.close();
        mc.setScreen(null);
        // Leaves a detector that reports Cobblemon absent, undoing both the test's detector and
        // the one onInitialize installed.
        CobblemonSupport.configure(() -> false);
    }

    @Test
    void commonInitializerMakesCobblemonFollowFabricLoader() {
        FabricLoader loader = FabricLoader.getInstance();
        // A detector that answers the opposite, so only the one onInitialize installs passes.
        CobblemonSupport.configure(() -> !loader.isModLoaded("cobblemon"));
        new BrecherCoreFabric().onInitialize();
        assertEquals(loader.isModLoaded("cobblemon"), CobblemonSupport.isAvailable());
        // Evaluated on each call, not cached at init. The stand-in cannot unload a mod again.
        loader.addMod("cobblemon");
        assertTrue(CobblemonSupport.isAvailable());
    }

    @Test
    void clientInitializerDrawsHudAndOverlaysOverVanillaScreensOnly() {
        DeltaTracker delta = new DeltaTracker.Fixed(0.5F);
        Consumer<GuiGraphics> hud = g -> HudRenderCallback.EVENT.invoker().onHudRender(g, delta);
        // Baselines are taken before the client initializer runs, so the checks below measure only
        // what it adds.
        int hudBefore = draws("fabric-WORLD", hud);
        int vanillaBefore = frameDraws(new Screen(Component.literal("vanilla")) {});

        new BrecherCoreFabricClient().onInitializeClient();

        // Exactly one more draw each: the client initializer adds one WORLD draw per HUD frame and
        // one OVER_SCREEN draw per vanilla screen frame.
        assertEquals(hudBefore + 1, draws("fabric-WORLD", hud));
        assertEquals(vanillaBefore + 1, frameDraws(new Screen(Component.literal("vanilla")) {}));
        // The declarative screen draws the overlay itself, once; no after-render listener adds a second.
        assertEquals(1, frameDraws(new DeclarativeScreen(
            UiScreenSpec.builder("declarative", controller -> Ui.text("body"))
            .window(UiWindowSpec.fullscreen().build()).build(), null)));
    }

    /** Opens the screen as the game does, fires AFTER_INIT, then counts OVER_SCREEN draws in one frame. */
    private int frameDraws(Screen screen) {
        mc.setScreen(screen);
        // AFTER_INIT is fired before the frame, so any per-screen after-render listener attached
        // on init is in place when afterRender is invoked below.
        ScreenEvents.AFTER_INIT.invoker().afterInit(mc, screen, screen.width, screen.height);
        return draws("fabric-OVER_SCREEN", g -> {
            // The screen draws first and then that screen's after-render event fires; a matching
            // draw from either one counts.
            screen.render(g, -1, -1, 0.5F);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, g, -1, -1, 0.5F);
        });
    }

    private int draws(String text, Consumer<GuiGraphics> frame) {
        // A fresh graphics object per frame, so only this frame's recorded calls are counted.
        GuiGraphics graphics = new GuiGraphics(mc);
        frame.accept(graphics);
        return (int) graphics.calls().stream().filter(call -> text.equals(call.text())).count();
    }
}
