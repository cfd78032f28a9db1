/*
 * Constructs BrecherCoreNeoForge on a fresh mod bus under a client or dedicated-server dist and
 * checks what the constructor installs. These are a GUI layer registered through
 * RegisterGuiLayersEvent, a Render.Post listener on NeoForge.EVENT_BUS and the ThemedEditBox
 * text-shadow configurator. One overlay per HudRenderPhase, visible in any state and drawing the
 * text neo- plus its phase name, shows which phase each hook draws. Game-bus draws are compared
 * with a count taken before the constructor runs. cleanUp restores the dist, the shadow
 * configurator and CobblemonSupport so later tests see the defaults.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import net.galvalor.brecher_core.BrecherCoreNeoForge;
import net.galvalor.brecher_core.compat.cobblemon.CobblemonSupport;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.hud.BrecherHud;
import net.galvalor.brecher_core.ui.hud.HudAnchor;
import net.galvalor.brecher_core.ui.hud.HudOverlaySpec;
import net.galvalor.brecher_core.ui.hud.HudRenderPhase;
import net.galvalor.brecher_core.ui.hud.HudScope;
import net.galvalor.brecher_core.ui.hud.HudVisibilityPolicy;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 2: the NeoForge @Mod constructor. NeoForge.EVENT_BUS keeps listeners, so its draws are counted relative. */
class NeoForgeStartTest {
    private final Minecraft mc = Minecraft.getInstance();
    private HudScope scope;

    @BeforeEach
    void setUp() {
        // A new scope per test, closed in cleanUp, so one test's overlays never draw in another.
        scope = BrecherHud.openScope(ResourceLocation.fromNamespaceAndPath("neoforge_start_test", "hud"));
        for (HudRenderPhase phase : HudRenderPhase.values()) {
            scope.register(HudOverlaySpec.builder(UiKey.of(phase.name().toLowerCase()), HudAnchor.TOP_LEFT,
                    () -> Ui.text("neo-" + phase)).renderPhase(phase)
                .visibilityPolicy(HudVisibilityPolicy.ALWAYS).build());
        }
        // The no-op configurator leaves EditBox's own shadow default in place, so each test sees
        // only what its constructor installs.
        ThemedEditBox.configureNativeTextShadow(box -> {}); // as before any install
    }

    @AfterEach
    void cleanUp() {
        scope.close();
        mc.setScreen(null);
        FMLEnvironment.dist = Dist.CLIENT;
        ThemedEditBox.configureNativeTextShadow(box -> {});
        CobblemonSupport.configure(() -> false); // the constructor points it at ModList
    }

    @Test
    void clientStartAddsTopOverlayLayerAndThemedEditBoxShadow() {
        // A fresh mod bus per construction, so the layer event sees only this instance's listener.
        IEventBus modBus = BusBuilder.builder().build();
        FMLEnvironment.dist = Dist.CLIENT;
        new BrecherCoreNeoForge(modBus);
        RegisterGuiLayersEvent event = new RegisterGuiLayersEvent();
        // A vanilla layer goes in first, so getLast below proves the mod's layer is placed above
        // it.
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("minecraft", "hotbar"), (g, d) -> {});
        modBus.post(event);

        RegisterGuiLayersEvent.RegisteredLayer top = event.layers().getLast();
        assertEquals(ResourceLocation.fromNamespaceAndPath("brecher_core", "overlays"), top.id());
        // The layer draws only the WORLD-phase overlay; the OVER_SCREEN one is left to the screen
        // hook.
        assertEquals(List.of("neo-WORLD"), texts(g -> top.layer().render(g, new DeltaTracker.Fixed(0.5F))));
        // PARCHMENT's dark text draws no shadow, RIFT_DARK's light text does (EditBox's default is on).
        assertEquals(List.of(false, true), List.of(editBoxShadow(UiThemes.PARCHMENT), editBoxShadow(UiThemes.RIFT_DARK)));
    }

    @Test
    void renderPostDrawsOverScreenOverlaysOverVanillaScreensOnly() {
        // Counted before this test's constructor, so it includes listeners that earlier
        // constructions left on the game bus.
        int before = postDraws(new Screen(Component.literal("vanilla")) {}).size();
        FMLEnvironment.dist = Dist.CLIENT;
        new BrecherCoreNeoForge(BusBuilder.builder().build());

        List<String> after = postDraws(new Screen(Component.literal("vanilla")) {});
        // Exactly one draw more, and every draw is the OVER_SCREEN overlay: one per constructed
        // client instance.
        assertEquals(before + 1, after.size());
        assertTrue(after.stream().allMatch("neo-OVER_SCREEN"::equals), after::toString);
        // Posting Render.Post for a DeclarativeScreen draws no overlay at all.
        assertEquals(List.of(), postDraws(new DeclarativeScreen(
            UiScreenSpec.builder("declarative", controller -> Ui.text("body"))
            .window(UiWindowSpec.fullscreen().build()).build(), null)));
    }

    @Test
    void dedicatedServerInstallsNoClientListeners() {
        int before = postDraws(new Screen(Component.literal("vanilla")) {}).size();
        IEventBus modBus = BusBuilder.builder().build();
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        new BrecherCoreNeoForge(modBus);
        // No vanilla layer is registered this time, so an empty list means the constructor added
        // none.
        RegisterGuiLayersEvent event = new RegisterGuiLayersEvent();
        modBus.post(event);

        assertEquals(List.of(), event.layers());
        // An unchanged draw count shows that no Render.Post listener was added.
        assertEquals(before, postDraws(new Screen(Component.literal("vanilla")) {}).size());
        // True is EditBox's default, so the themed field was left untouched.
        assertTrue(editBoxShadow(UiThemes.PARCHMENT), "no shadow configurator installed");
    }

    private boolean editBoxShadow(UiTheme theme) {
        // Builds a field with the given theme and the default tone, then reads the shadow flag the
        // installed configurator left on it.
        return new ThemedEditBox(mc.font, 0, 0, 100, 20, Component.literal("field"), theme, UiTone.DEFAULT)
            .getTextShadow();
    }

    /** Opens the screen and posts Render.Post for it on the game bus, as the game does after drawing it. */
    private List<String> postDraws(Screen screen) {
        mc.setScreen(screen);
        return texts(g -> NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, g, 0.5F)));
    }

    private List<String> texts(Consumer<GuiGraphics> frame) {
        GuiGraphics graphics = new GuiGraphics(mc);
        frame.accept(graphics);
        // Only texts starting with neo- are kept, so screen labels and other draws with no text
        // are ignored.
        return graphics.calls().stream().map(GuiGraphics.Call::text)
            .filter(text -> text != null && text.startsWith("neo-")).toList();
    }
}
