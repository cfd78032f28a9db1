// Stand-in for Minecraft 1.21's DataComponents: the item data component types the project reads.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DebugStickState;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.MapDecorations;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

/**
 * Each type here is built from its id alone, whereas Minecraft's types are made with a builder
 * that gives them a persistent codec and a network codec and registers them in the data component
 * type registry. Nothing here can serialize or sync these components, and two types are told apart
 * only by identity, not by a registry entry.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = register("item_name");
    public static final DataComponentType<ItemLore> LORE = register("lore");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<AdventureModePredicate> CAN_PLACE_ON = register("can_place_on");
    public static final DataComponentType<AdventureModePredicate> CAN_BREAK = register("can_break");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
        register("attribute_modifiers");
    public static final DataComponentType<FoodProperties> FOOD = register("food");
    public static final DataComponentType<Tool> TOOL = register("tool");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<MapDecorations> MAP_DECORATIONS = register("map_decorations");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
    public static final DataComponentType<SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS =
        register("suspicious_stew_effects");
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT =
        register("writable_book_content");
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT =
        register("written_book_content");
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data");
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data");
    public static final DataComponentType<DebugStickState> DEBUG_STICK_STATE = register("debug_stick_state");
    public static final DataComponentType<List<ResourceLocation>> RECIPES = register("recipes");
    public static final DataComponentType<FireworkExplosion> FIREWORK_EXPLOSION = register("firework_explosion");
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks");
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = register("banner_patterns");
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state");
    public static final DataComponentType<List<BeehiveBlockEntity.Occupant>> BEES = register("bees");

    private DataComponents() {
    }

    /**
     * The type is not put in any registry, so nothing can look it up by its id.
     */
    private static <T> DataComponentType<T> register(String path) {
        return new DataComponentType<>(ResourceLocation.withDefaultNamespace(path));
    }
}
