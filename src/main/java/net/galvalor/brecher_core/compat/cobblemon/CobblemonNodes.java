/*
 * Static factories wrap Pokemon presentations into UI node trees: a standalone animated model, a
 * small portrait, a selectable party card, an HP row, type badges and a stat grid. animatedPokemon
 * checks that Cobblemon is available, and portrait and partyCard go through it, so they also throw
 * when the mod is missing. hpStatus, typeBadge and statGrid build only generic nodes.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiMeterSpec;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.UiSpacing;
import net.galvalor.brecher_core.ui.UiTone;

public final class CobblemonNodes {
  private CobblemonNodes() {}

  public static UiNode animatedPokemon(UiKey key, PokemonPresentation pokemon) {
    return animatedPokemon(key, pokemon, PokemonModelOptions.DEFAULT);
  }

  public static UiNode animatedPokemon(
      UiKey key, PokemonPresentation pokemon, PokemonModelOptions options) {
    // Fails with IllegalStateException before any Cobblemon-backed widget is created.
    CobblemonSupport.requireAvailable();
    return Ui.customWidget(
            key,
            new AnimatedPokemonNode(
                Objects.requireNonNull(pokemon, "pokemon"),
                Objects.requireNonNull(options, "options")))
        .withModifier(UiModifier.builder().size(UiSizeConstraints.preferred(120, 150)).build());
  }

  public static UiNode portrait(UiKey key, PokemonPresentation pokemon) {
    // Portraits turn off the nameplate and both indicators, use scale 26, animate at 0.12, and
    // then take a fixed 44 by 44 size.
    return animatedPokemon(
            key,
            pokemon,
            new PokemonModelOptions(-30F, 7F, 26F, false, false, false, 0.12F))
        .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(44, 44)).build());
  }

  public static UiNode partyCard(
      UiKey key,
      PokemonPresentation pokemon,
      boolean selected,
      Consumer<Boolean> onSelected) {
    Objects.requireNonNull(pokemon, "pokemon");
    UiNode identity =
        Ui.column(
                Ui.text(pokemon.displayName()),
                Ui.text(Component.literal("Lv. " + pokemon.level())),
                hpStatus(pokemon))
            .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    return Ui.selectableCard(
            key,
            selected,
            onSelected,
            portrait(UiKey.of(key.value() + ":portrait"), pokemon),
            identity)
        .withModifier(
            UiModifier.builder()
                .padding(UiSpacing.SM)
                .gap(UiSpacing.SM)
                .narration(
                    pokemon.displayName().copy().append(selected ? " selected" : " not selected"))
                .build());
  }

  public static UiNode hpStatus(PokemonPresentation pokemon) {
    List<UiNode> content = new ArrayList<>();
    // The meter shows healthFraction, so 37 of 50 fills 0.74 of the bar.
    content.add(
        Ui.meter(UiMeterSpec.determinate(pokemon.healthFraction()))
            .withModifier(
                UiModifier.builder()
                    .size(UiSizeConstraints.preferred(90, 8))
                    .tone(UiTone.SUCCESS)
                    .build()));
    content.add(Ui.text(Component.literal(pokemon.currentHealth() + " / " + pokemon.maximumHealth())));
    // The status id path is upper-cased with Locale.ROOT, so a path "burn" shows as "BURN"; with
    // no status there is no badge.
    pokemon
        .status()
        .ifPresent(
            status ->
                content.add(
                    Ui.badge(
                        status.getPath().toUpperCase(Locale.ROOT),
                        UiTone.WARNING)));
    return Ui.row(content.toArray(UiNode[]::new))
        .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
  }

  public static UiNode typeBadge(PokemonPresentation.Type type) {
    // The badge shows the display name, while the tooltip shows the full type identifier.
    return Ui.badge(type.displayName(), UiTone.INFORMATION)
        .tooltip(Component.literal(type.id().toString()));
  }

  public static UiNode statGrid(PokemonPresentation pokemon) {
    List<UiNode> cells = new ArrayList<>();
    // Each stat adds a label cell and then a value cell, so the two-column grid gets one row per
    // stat in Stat declaration order; with no stats the grid is empty.
    pokemon.stats().ifPresent(stats -> stats.forEach((stat, value) -> {
      cells.add(Ui.text(Component.literal(displayStat(stat))));
      cells.add(Ui.text(Component.literal(Integer.toString(value))));
    }));
    return Ui.grid(2, cells.toArray(UiNode[]::new));
  }

  private static String displayStat(PokemonPresentation.Stat stat) { return
      switch (stat) {
        case HP -> "HP";
        case ATTACK -> "Attack";
        case DEFENCE -> "Defense";
        case SPECIAL_ATTACK -> "Sp. Atk";
        case SPECIAL_DEFENCE -> "Sp. Def";
        case SPEED -> "Speed";
      };
  }
}
