/*
 * Tests the Cobblemon presentation nodes inside a declarative screen while the mod is reported as
 * loaded, and checks that the animated model node refuses to build when it is not. Availability
 * comes from the supplier passed to CobblemonSupport.configure; tearDown restores a supplier that
 * returns false and closes the screen, so the tests don't depend on their order. bulbasaur builds
 * one fixed Pokemon state, and the text, meter and tone assertions are worked out from it.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.status.PersistentStatus;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.galvalor.brecher_core.client.UiScreenFactory;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CobblemonNodesTest {
  private static final UiTheme THEME = UiThemes.RIFT_DARK; // UiScreenSpec's default theme

  @AfterEach
  void tearDown() {
    Minecraft.getInstance().setScreen(null);
    CobblemonSupport.configure(() -> false); // the unconfigured default
  }

  /** Bulbasaur at level 58 has 120 max HP; 30 HP left and poisoned. */
  private static PokemonPresentation bulbasaur() {
    // A random UUID, since no assertion depends on identity; level 58 comes from the third
    // argument.
    Pokemon pokemon = new Pokemon(UUID.randomUUID(),
        PokemonSpecies.getByIdentifier(ResourceLocation.fromNamespaceAndPath("cobblemon", "bulbasaur")), 58);
    // 30 of 120 HP is the 0.25 ratio the meter assertion uses.
    pokemon.setCurrentHealth(30);
    pokemon.setStatus(new PersistentStatusContainer(
        new PersistentStatus(ResourceLocation.fromNamespaceAndPath("cobblemon", "poison"))));
    return PokemonPresentation.from(pokemon);
  }

  private static GuiGraphics.Call text(List<GuiGraphics.Call> calls, String text) {
    return calls.stream().filter(c -> c.kind().equals("text") && c.text().equals(text)).findFirst().orElseThrow();
  }

  /** Horizontal extent of the fills drawn in this colour. */
  private static int fillWidth(List<GuiGraphics.Call> calls, int color) {
    // Spans from the leftmost start to the rightmost end over every fill in the colour, so a bar
    // drawn in several pieces still measures as one width.
    var fills = calls.stream().filter(c -> c.kind().equals("fill") && c.color() == color).toList();
    return fills.stream().mapToInt(GuiGraphics.Call::x2).max().orElseThrow()
        - fills.stream().mapToInt(GuiGraphics.Call::x).min().orElseThrow();
  }

  @Test
  void nodesShowPokemonInDeclarativeScreenWhenCobblemonIsLoaded() {
    // Registers the mod with the loader first, so the supplier given to configure reports it as
    // loaded.
    FabricLoader.getInstance().addMod("cobblemon");
    CobblemonSupport.configure(() -> FabricLoader.getInstance().isModLoaded("cobblemon"));
    assertTrue(CobblemonSupport.isAvailable());
    PokemonPresentation p = bulbasaur();
    // Model, party card, one badge per type and the stat grid in one row, so a single render
    // covers them all.
    UiNode tree = Ui.row(
        CobblemonNodes.animatedPokemon(UiKey.of("model"), p),
        Ui.column(CobblemonNodes.partyCard(UiKey.of("card"), p, true, selected -> {}),
            Ui.row(p.types().stream().map(CobblemonNodes::typeBadge).toArray(UiNode[]::new)),
            CobblemonNodes.statGrid(p)));
    UiScreenFactory.open(UiScreenSpec.builder("Party", c -> tree)
        .window(UiWindowSpec.fullscreen().build()).build());
    Minecraft mc = Minecraft.getInstance();
    GuiGraphics g = new GuiGraphics(mc);
    // Pointer at (0, 0) and a partial tick of 1.
    mc.screen.render(g, 0, 0, 1F);

    List<GuiGraphics.Call> calls = g.calls();
    // Every text call in draw order; the whole list becomes the failure message.
    List<String> texts = calls.stream().filter(c -> c.kind().equals("text")).map(GuiGraphics.Call::text).toList();
    assertTrue(texts.containsAll(List.of("Bulbasaur", "Lv. 58", "30 / 120", "POISON", "Grass", "Poison",
        "HP", "120", "Attack", "61", "Defense", "Sp. Atk", "80", "Sp. Def", "Speed", "57")), texts.toString());
    // HP meter: the SUCCESS fill covers a quarter (0.25) of the track.
    assertEquals(Math.round(fillWidth(calls, THEME.components().progressTrack()) * 0.25),
        fillWidth(calls, THEME.color(UiTone.SUCCESS)));
    // The poison status label is drawn in the WARNING tone.
    assertEquals(THEME.color(UiTone.WARNING), text(calls, "POISON").color());
    // Type badges keep their INFORMATION tone (the mended typeBadge fault drew them in DEFAULT).
    assertEquals(THEME.color(UiTone.INFORMATION), text(calls, "Grass").color());
    assertEquals(THEME.color(UiTone.INFORMATION), text(calls, "Poison").color());

    // The animated widget draws its model, then the nameplate: backdrop and white name.
    // The portrait (scale 26) draws its model without a nameplate.
    List<String> drawn = calls.stream().filter(c -> !List.of("push", "pop", "translate", "scale").contains(c.kind()))
        .map(GuiGraphics.Call::toString).toList();
    // Index of the scale-42 model draw; the next two entries must be the dark backdrop fill and
    // the white name.
    int model = drawn.indexOf(drawn.stream()
        .filter(d -> d.startsWith("model cobblemon:bulbasaur [] PROFILE scale 42.0 ")).findFirst().orElseThrow());
    assertTrue(drawn.get(model + 1).matches("fill .* #B0000000"), drawn.get(model + 1));
    assertTrue(drawn.get(model + 2).matches("text \"Bulbasaur\" .* #FFFFFFFF"), drawn.get(model + 2));
    assertTrue(drawn.stream().anyMatch(d -> d.startsWith("model cobblemon:bulbasaur [] PROFILE scale 26.0 ")));
    // Exactly one white Bulbasaur label, so the scale-26 portrait adds no nameplate.
    assertEquals(1, drawn.stream().filter(d -> d.matches("text \"Bulbasaur\" .* #FFFFFFFF")).count());
  }

  @Test
  void animatedPokemonFailsWhenCobblemonIsNotLoaded() {
    // With availability false the presentation still builds, but the animated node throws
    // IllegalStateException.
    CobblemonSupport.configure(() -> false);
    PokemonPresentation p = bulbasaur();
    assertFalse(CobblemonSupport.isAvailable());
    assertThrows(IllegalStateException.class, () -> CobblemonNodes.animatedPokemon(UiKey.of("model"), p));
  }

  @Test
  void typeBadgeKeepsInformationToneWithTypeIdTooltip() {
    // The tooltip joins to the type's resource identifier.
    UiNode badge = CobblemonNodes.typeBadge(bulbasaur().types().get(0));
    assertEquals(UiTone.INFORMATION, badge.modifier().tone());
    assertEquals("cobblemon:grass", badge.modifier().tooltip().joined().getString());
  }
}
