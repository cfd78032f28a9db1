// Stand-in for Minecraft 1.21's FoodProperties: what eating an item gives.
package net.minecraft.world.food;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public record FoodProperties(
        int nutrition,
        float saturation,
        boolean canAlwaysEat,
        float eatSeconds,
        Optional<ItemStack> usingConvertsTo,
        List<FoodProperties.PossibleEffect> effects) {

    /** An effect applied with the given probability; {@code effect()} hands out a copy each time. */
    public record PossibleEffect(MobEffectInstance effect, float probability) {
        @Override
        public MobEffectInstance effect() {
            return new MobEffectInstance(effect);
        }
    }
}
