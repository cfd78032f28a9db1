/*
 * Registers text overlays in a HUD scope and draws them through MinecraftHudRenderer.render, the
 * world phase, or renderOverScreen, then reads back whether and where each text was drawn. The
 * tests set the client's level, player, game mode, open screen, debug overlay, chat visibility, F1
 * flag and scaled window size directly. reset restores each of these after every test. Expected
 * positions are worked out from the areas the vanilla HUD occupies: the hotbar band, the chat box,
 * status effects and the scoreboard sidebar.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.hud.BrecherHud;
import net.galvalor.brecher_core.ui.hud.HudAnchor;
import net.galvalor.brecher_core.ui.hud.HudOverlaySpec;
import net.galvalor.brecher_core.ui.hud.HudRenderPhase;
import net.galvalor.brecher_core.ui.hud.HudScope;
import net.galvalor.brecher_core.ui.hud.HudVisibilityPolicy;
import net.galvalor.brecher_core.ui.hud.HudVisibilityPolicy.Spectator;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 12: HUD overlays drawn by MinecraftHudRenderer through the stand-in client. */
class MinecraftHudRendererTest {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Each test instance opens its own scope; closing it in reset drops every overlay that test
     * registered.
     */
    private final HudScope scope = BrecherHud.openScope(ResourceLocation.fromNamespaceAndPath("hudtest", "renderer"));

    @AfterEach
    void reset() {
        scope.close();
        mc.setScreen(null);
        mc.level = null;
        mc.player = null;
        mc.gameMode = null;
        mc.options.hideGui = false;
        mc.options.chatVisibility().set(ChatVisiblity.FULL);
        // toggleOverlay flips the debug screen, so it is called only when the debug screen is
        // showing.
        if (mc.gui.getDebugOverlay().showDebugScreen()) {
            mc.gui.getDebugOverlay().toggleOverlay();
        }
        // 480 x 270 is the scaled size the first two tests compute their expected positions for.
        mc.getWindow().setGuiScaledSize(480, 270);
    }

    @Test
    void overlaysLandAtTheirAnchorsClearOfTheVanillaHudAndOverScreens() {
        enterWorld();
        overlay("Right", HudAnchor.BOTTOM_RIGHT, b -> b.margins(UiInsets.all(8)));
        overlay("Left", HudAnchor.BOTTOM_LEFT, b -> b.margins(UiInsets.all(8)));
        overlay("Over", HudAnchor.TOP_LEFT, b -> b.margins(UiInsets.all(8))
                .renderPhase(HudRenderPhase.OVER_SCREEN).visibilityPolicy(HudVisibilityPolicy.OVER_SCREEN));

        Map<String, GuiGraphics.Call> world = draw(false);
        // Only world-phase overlays draw here, in registration order, which draw keeps through its
        // LinkedHashMap; Over is absent because it belongs to the over-screen phase.
        assertEquals(List.of("Right", "Left"), List.copyOf(world.keySet()));
        // 480 - 8 - 30 = 442 and 270 - 8 - 9 = 253: the 8 px margin and the text's size taken off
        // the bottom-right corner.
        assertAt(world.get("Right"), 480 - 8 - 30, 270 - 8 - 9);
        // The chat area starts at y 270 - 90 - 28 = 152; lane spacing 4 above it.
        assertAt(world.get("Left"), 8, 152 - 4 - 9);

        mc.setScreen(new Screen(Component.literal("menu")) {});
        Map<String, GuiGraphics.Call> over = draw(true);
        // With a screen open, the over-screen draw shows only Over, at its 8 px margins.
        assertEquals(Set.of("Over"), over.keySet());
        assertAt(over.get("Over"), 8, 8);
    }

    @Test
    void visibilityFollowsTheClientState() {
        enterWorld();
        overlay("World", HudAnchor.TOP_LEFT, b -> b);
        overlay("Always", HudAnchor.TOP_LEFT, b -> b.visibilityPolicy(HudVisibilityPolicy.ALWAYS));
        // Spec and Alive differ only in the spectator setting: ONLY draws just for a spectator and
        // HIDE just for a non-spectator, as the next two draws show.
        overlay("Spec", HudAnchor.TOP_LEFT, b -> b.visibilityPolicy(new HudVisibilityPolicy(true, false, true, Spectator.ONLY)));
        overlay("Alive", HudAnchor.TOP_LEFT, b -> b.visibilityPolicy(new HudVisibilityPolicy(true, false, true, Spectator.HIDE)));
        overlay("Over", HudAnchor.TOP_LEFT, b -> b.renderPhase(HudRenderPhase.OVER_SCREEN)
                .visibilityPolicy(HudVisibilityPolicy.OVER_SCREEN));
        // In a world with no screen open, the default policy, ALWAYS and HIDE draw; Spec is held
        // back because the player is not a spectator.
        assertEquals(Set.of("World", "Always", "Alive"), draw(false).keySet());

        mc.player.setSpectator(true);
        assertEquals(Set.of("World", "Always", "Spec"), draw(false).keySet());
        mc.player.setSpectator(false);

        // While the debug screen shows, only the ALWAYS policy draws in the world phase and the
        // over-screen phase draws nothing; the toggle is undone right after.
        mc.gui.getDebugOverlay().toggleOverlay();
        assertEquals(Set.of("Always"), draw(false).keySet());
        assertEquals(Set.of(), draw(true).keySet());
        mc.gui.getDebugOverlay().toggleOverlay();

        mc.setScreen(new Screen(Component.literal("menu")) {});
        // An open screen likewise leaves only Always in the world phase, while Over now draws in
        // the over-screen phase.
        assertEquals(Set.of("Always"), draw(false).keySet());
        assertEquals(Set.of("Over"), draw(true).keySet());
        mc.setScreen(null);

        // F1 hides the whole world-phase HUD, whatever the policy; the over-screen phase still draws.
        mc.options.hideGui = true;
        assertEquals(Set.of(), draw(false).keySet());
        assertEquals(Set.of("Over"), draw(true).keySet());
        mc.options.hideGui = false;

        // With no level and no player, the world phase still draws Always but not World or Alive.
        mc.level = null;
        mc.player = null;
        assertEquals(Set.of("Always"), draw(false).keySet());
    }

    @Test
    void vanillaAreasFollowGameModeChatEffectsAndSidebar() {
        // A smaller 400 x 200 window with chat hidden, so the first positions depend only on the
        // hotbar area.
        mc.getWindow().setGuiScaledSize(400, 200);
        mc.options.chatVisibility().set(ChatVisiblity.HIDDEN);
        enterWorld();
        overlay("Mid", HudAnchor.BOTTOM_CENTER, b -> b);
        overlay("Fx", HudAnchor.TOP_RIGHT, b -> b);
        // Survival: hotbar and stat bars from y 141, then the band at y 128..140.
        Map<String, GuiGraphics.Call> survival = draw(false);
        // Mid is centred at x 191, and y 128 - 4 - 9 = 115 puts its 9 px text 4 px above the band.
        assertAt(survival.get("Mid"), 191, 128 - 4 - 9);
        // With no effects or sidebar yet, Fx sits flush in the top-right corner.
        assertAt(survival.get("Fx"), 388, 0);

        // A game mode built with false moves the reserved bottom area down to y 176, so Mid lands
        // at 176 - 4 - 9 = 163.
        mc.gameMode = new MultiPlayerGameMode(false);
        assertEquals(176 - 4 - 9, draw(false).get("Mid").y());

        // With chat back on, Mid must clear the chat box instead: 82 - 4 - 9 = 69.
        mc.options.chatVisibility().set(ChatVisiblity.FULL);
        // Chat box 320x90 plus the 28 px input band: y 82..200.
        assertEquals(82 - 4 - 9, draw(false).get("Mid").y());

        // One active effect reserves the top-right area down to y 120, pushing Fx to 124.
        mc.player.addEffect(new MobEffectInstance(ResourceLocation.withDefaultNamespace("speed"), 200, 0));
        assertEquals(120 + 4, draw(false).get("Fx").y());
        // A sidebar objective reserves a deeper area, so Fx moves below it to 154.
        mc.level.getScoreboard().setDisplayObjective(DisplaySlot.SIDEBAR, new Objective("kills"));
        // The sidebar reserves x 220..400, y 50..150.
        assertEquals(150 + 4, draw(false).get("Fx").y());
    }

    /**
     * A fresh level and player, with a game mode built with true; the survival positions below
     * assume this state.
     */
    private void enterWorld() {
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(new ClientPacketListener());
        mc.gameMode = new MultiPlayerGameMode(true);
    }

    /**
     * The key is the lowercased text and the content is that text, so draw's result finds each
     * overlay by its text.
     */
    private void overlay(String text, HudAnchor anchor, UnaryOperator<HudOverlaySpec.Builder> options) {
        scope.register(options.apply(HudOverlaySpec.builder(UiKey.of(text.toLowerCase()), anchor, () -> Ui.text(text))).build());
    }

    private Map<String, GuiGraphics.Call> draw(boolean overScreen) {
        GuiGraphics graphics = new GuiGraphics(mc);
        if (overScreen) {
            MinecraftHudRenderer.renderOverScreen(graphics, 0F);
        } else {
            MinecraftHudRenderer.render(graphics, 0F);
        }
        Map<String, GuiGraphics.Call> texts = new LinkedHashMap<>();
        // Only text calls are kept, keyed by their text; a second call with the same text would
        // replace the stored call but keep the first call's place in the order.
        graphics.calls().stream().filter(call -> call.kind().equals("text")).forEach(call -> texts.put(call.text(), call));
        return texts;
    }

    private static void assertAt(GuiGraphics.Call call, int x, int y) {
        assertEquals(List.of(x, y), List.of(call.x(), call.y()), call::toString);
    }
}
