// Stand-in for Minecraft 1.21's PotionContents: a potion type, custom colour and custom effects.
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;

/** The potion is named by its id (vanilla holds a registry holder). */
public record PotionContents(
        Optional<ResourceLocation> potion,
        Optional<Integer> customColor,
        List<MobEffectInstance> customEffects) {
}
