// Stand-in for Cobblemon's Pokemon: one Pokémon's identity, level, gender, health, stats and status.
// Stats are computed from the species' base stats and the level (no IVs, EVs or nature).
package com.cobblemon.mod.common.pokemon;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class Pokemon {
    private final UUID uuid;
    private final Species species;
    private final int level;
    private Component nickname;
    private Gender gender = Gender.GENDERLESS;
    private boolean shiny;
    private int currentHealth;
    private PersistentStatusContainer status;

    /** Starts genderless, not shiny, at full health and with no status. Level is 1 to 100. */
    public Pokemon(UUID uuid, Species species, int level) {
        if (level < 1 || level > 100) throw new IllegalArgumentException("Level must be 1 to 100");
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.species = Objects.requireNonNull(species, "species");
        this.level = level;
        this.currentHealth = getMaxHealth();
    }

    public UUID getUuid() {
        return uuid;
    }

    public int getLevel() {
        return level;
    }

    /** The nickname if one is set, otherwise the species name; no title is ever added here. */
    public Component getDisplayName(boolean showTitle) {
        return nickname != null ? nickname.copy() : species.getTranslatedName();
    }

    /** Null clears the nickname. */
    public void setNickname(Component nickname) {
        this.nickname = nickname == null ? null : nickname.copy();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = Objects.requireNonNull(gender, "gender");
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    /** Clamped to 0 .. max health. */
    public void setCurrentHealth(int health) {
        currentHealth = Math.max(0, Math.min(health, getMaxHealth()));
    }

    public int getMaxHealth() {
        return getHp();
    }

    public int getHp() {
        return statValue(0) + level + 10;
    }

    public int getAttack() {
        return statValue(1) + 5;
    }

    public int getDefence() {
        return statValue(2) + 5;
    }

    public int getSpecialAttack() {
        return statValue(3) + 5;
    }

    public int getSpecialDefence() {
        return statValue(4) + 5;
    }

    public int getSpeed() {
        return statValue(5) + 5;
    }

    public List<ElementalType> getTypes() {
        return species.getTypes();
    }

    /** Null when the Pokémon has no status. */
    public PersistentStatusContainer getStatus() {
        return status;
    }

    /** Null clears the status. */
    public void setStatus(PersistentStatusContainer status) {
        this.status = status;
    }

    /** Aspects are derived from the Pokémon's features: "shiny", "male" or "female". */
    public RenderablePokemon asRenderablePokemon() {
        Set<String> aspects = new LinkedHashSet<>();
        if (shiny) aspects.add("shiny");
        if (gender == Gender.MALE) aspects.add("male");
        if (gender == Gender.FEMALE) aspects.add("female");
        return new RenderablePokemon(species, aspects, ItemStack.EMPTY);
    }

    private int statValue(int index) {
        return 2 * species.baseStat(index) * level / 100;
    }
}
