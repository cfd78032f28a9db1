// Stand-in for Minecraft 1.21's MobEffectInstance: one status effect with duration and amplifier.
package net.minecraft.world.effect;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The effect is named by its id (vanilla holds a registry holder). */
public class MobEffectInstance {
    private final ResourceLocation effect;
    private int duration;
    private int amplifier;

    public MobEffectInstance(ResourceLocation effect, int duration, int amplifier) {
        this.effect = Objects.requireNonNull(effect, "effect");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(MobEffectInstance source) {
        this(source.effect, source.duration, source.amplifier);
    }

    public ResourceLocation getEffect() {
        return effect;
    }

    @Override
    public boolean equals(Object other) {
        // Compares only effect, duration and amplifier. Minecraft's equals also compares the
        // ambient, particle and icon flags, which this stub does not keep.
        return this == other || other instanceof MobEffectInstance instance
            && effect.equals(instance.effect)
            && duration == instance.duration
            && amplifier == instance.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, duration, amplifier);
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
