/*
 * Immutable snapshot of what the UI shows about a Pokemon: identity, model identifiers, name,
 * level, sex, shininess, up to two types, health, optional status and optional stats. Instances
 * come only from Builder, either filled from a live Pokemon by from or filled by hand from raw
 * model data. toBuilder copies a snapshot back into a builder for edits. Components are copied on
 * the way in and out. The model becomes a RenderablePokemon only when renderable is called, so a
 * snapshot can exist before its species is looked up.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PokemonPresentation {
  public enum Sex { MALE, FEMALE, GENDERLESS }
  public enum Stat { HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED }

  public record Type(ResourceLocation id, Component displayName, int hue) {
    public Type {
      Objects.requireNonNull(id, "id");
      // The name is copied on construction and again by the accessor, so callers cannot change the
      // stored name.
      displayName = Objects.requireNonNull(displayName, "displayName").copy();
    }
    public Component displayName() { return displayName.copy(); }
  }

  // Raw identifiers; the species is resolved only when rendering.
  public record ModelData(ResourceLocation species, Set<String> aspects) {
    public ModelData {
      Objects.requireNonNull(species, "species");
      // Set.copyOf makes an unmodifiable copy and throws on null elements.
      aspects = Set.copyOf(Objects.requireNonNull(aspects, "aspects"));
    }
  }

  private final UUID identity; private final ModelData modelData; private final Component displayName;
  private final int level; private final Sex sex; private final boolean shiny; private final List<Type> types;
  private final int currentHealth; private final int maximumHealth; private final ResourceLocation status;
  private final java.util.Map<Stat, Integer> stats;

  private PokemonPresentation(Builder b) {
    // Copies the name and types so later builder changes do not reach the snapshot.
    identity = b.identity; modelData = b.modelData; displayName = b.displayName.copy(); level = b.level;
    sex = b.sex; shiny = b.shiny; types = List.copyOf(b.types); currentHealth = b.currentHealth;
    maximumHealth = b.maximumHealth; status = b.status;
    // Stats are re-put into an EnumMap so iteration, and with it the stat grid, follows Stat
    // declaration order whatever the source map's order.
    var ordered = new java.util.EnumMap<Stat, Integer>(Stat.class); ordered.putAll(b.stats);
    stats = java.util.Collections.unmodifiableMap(ordered);
  }

  public static PokemonPresentation from(Pokemon pokemon) {
    Objects.requireNonNull(pokemon, "pokemon");
    // All six stats, health, level, sex and shininess are copied from the live Pokemon into a
    // fresh builder.
    Builder b = builder(pokemon.getUuid(), pokemon.asRenderablePokemon(), pokemon.getDisplayName(false))
      .level(pokemon.getLevel()).sex(fromGender(pokemon.getGender())).shiny(pokemon.getShiny())
      .health(pokemon.getCurrentHealth(), pokemon.getMaxHealth())
      .stats(java.util.Map.of(Stat.HP, pokemon.getHp(), Stat.ATTACK, pokemon.getAttack(),
        Stat.DEFENCE, pokemon.getDefence(), Stat.SPECIAL_ATTACK, pokemon.getSpecialAttack(),
        Stat.SPECIAL_DEFENCE, pokemon.getSpecialDefence(), Stat.SPEED, pokemon.getSpeed()));
    // More than two elemental types would make type throw IllegalStateException.
    for (ElementalType t : pokemon.getTypes()) b.type(new Type(t.getResourceLocation(), t.getDisplayName(), t.getHue()));
    // Only the status name is kept, as a resource location.
    if (pokemon.getStatus() != null) b.status(pokemon.getStatus().getStatus().getName());
    return b.build();
  }

  public static Builder builder(UUID identity, RenderablePokemon renderable, Component displayName) {
    Objects.requireNonNull(renderable, "renderable");
    // Keeps only the species identifier and aspects; the held item is not carried over.
    return builder(identity, new ModelData(renderable.getSpecies().getResourceIdentifier(), renderable.getAspects()), displayName);
  }

  public static Builder builder(UUID identity, ModelData modelData, Component displayName) {
    return new Builder(identity, modelData, displayName);
  }

  public Builder toBuilder() {
    // stats(stats) clears the builder's stats before re-adding them, so the copy holds exactly
    // this snapshot's values.
    Builder b = builder(identity, modelData, displayName).level(level).sex(sex)
        .shiny(shiny).health(currentHealth, maximumHealth).stats(stats);
    types.forEach(b::type);
    if (status != null) b.status(status);
    return b;
  }

  public UUID identity() { return identity; }
  public ModelData modelData() { return modelData; }
  /**
   * Resolves the species on every call. An identifier that is not registered throws
   * IllegalStateException, and the result always has an empty held item.
   */
  public RenderablePokemon renderable() {
    Species species = PokemonSpecies.getByIdentifier(modelData.species());
    if (species == null) throw new IllegalStateException("Cobblemon species is unavailable: " + modelData.species());
    return new RenderablePokemon(species, modelData.aspects(), ItemStack.EMPTY);
  }
  public Component displayName() { return displayName.copy(); }
  public int level() { return level; } public Sex sex() { return sex; } public boolean shiny() { return shiny; }
  public List<Type> types() { return types; } public int currentHealth() { return currentHealth; }
  public int maximumHealth() { return maximumHealth; }
  public Optional<ResourceLocation> status() { return Optional.ofNullable(status); }
  /**
   * An empty map is reported as absent, so callers can tell missing stats apart from stats of
   * zero.
   */
  public Optional<java.util.Map<Stat, Integer>> stats() { return stats.isEmpty() ? Optional.empty() : Optional.of(stats); }
  /**
   * A current health of 37 with a maximum of 50 gives 0.74; a zero maximum returns 0.
   */
  public double healthFraction() { return maximumHealth == 0 ? 0D : (double) currentHealth / maximumHealth; }

  private static Sex fromGender(Gender gender) {
    // A null gender throws NullPointerException.
    return switch (Objects.requireNonNull(gender, "gender")) {
      case MALE -> Sex.MALE; case FEMALE -> Sex.FEMALE; case GENDERLESS -> Sex.GENDERLESS;
    };
  }

  public static final class Builder {
    private final UUID identity; private final ModelData modelData; private Component displayName;
    /**
     * Defaults: level 1, genderless, not shiny, health 1 of 1, and no types, status or stats.
     */
    private int level = 1; private Sex sex = Sex.GENDERLESS; private boolean shiny;
    private final List<Type> types = new ArrayList<>(2); private int currentHealth = 1; private int maximumHealth = 1;
    private ResourceLocation status; private final java.util.EnumMap<Stat, Integer> stats = new java.util.EnumMap<>(Stat.class);
    private Builder(UUID identity, ModelData modelData, Component displayName) {
      this.identity = Objects.requireNonNull(identity, "identity");
      this.modelData = Objects.requireNonNull(modelData, "modelData");
      this.displayName = Objects.requireNonNull(displayName, "displayName").copy();
    }
    public Builder displayName(Component value) {
      displayName = Objects.requireNonNull(value, "displayName").copy(); return this; }
    public Builder level(int value) { if (value < 1) throw new IllegalArgumentException("Level must be positive"); level = value; return this; }
    public Builder sex(Sex value) { sex = Objects.requireNonNull(value, "sex"); return this; }
    public Builder shiny(boolean value) { shiny = value; return this; }
    /**
     * The list is capped at two, so adding a third type throws.
     */
    public Builder type(Type value) { if (types.size() == 2) throw new IllegalStateException("A presentation supports at most two types"); types.add(Objects.requireNonNull(value, "type")); return this; }
    /**
     * Clears first, then adds through type, so a three-element list throws after keeping the first
     * two.
     */
    public Builder types(List<Type> values) { types.clear(); Objects.requireNonNull(values, "types").forEach(this::type); return this; }
    public Builder health(int current, int maximum) {
      // health(0, 10) is valid; health(11, 10), health(-1, 10) and health(0, 0) all throw.
      if (maximum < 1 || current < 0 || current > maximum) throw new IllegalArgumentException("Health must satisfy 0 <= current <= maximum and maximum > 0");
      currentHealth = current; maximumHealth = maximum; return this; }
    public Builder status(ResourceLocation value) { status = Objects.requireNonNull(value, "status"); return this; }
    /**
     * Needed because status rejects null.
     */
    public Builder clearStatus() { status = null; return this; }
    public Builder stat(Stat stat, int value) { if (value < 0) throw new IllegalArgumentException("Stats cannot be negative"); stats.put(Objects.requireNonNull(stat, "stat"), value); return this; }
    /**
     * Like types, it clears first; a negative value partway through throws with the earlier
     * entries already stored.
     */
    public Builder stats(java.util.Map<Stat, Integer> values) { stats.clear(); Objects.requireNonNull(values, "stats").forEach(this::stat); return this; }
    public PokemonPresentation build() { return new PokemonPresentation(this); }
  }
}
