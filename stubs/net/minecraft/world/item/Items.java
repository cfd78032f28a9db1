// Stand-in for Minecraft 1.21's Items: a handful of items, registered into BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /**
     * This is a plain Item, while Minecraft's air item is an AirItem tied to the air block.
     */
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIRT = register("dirt");
    public static final Item DIAMOND = register("diamond");
    public static final Item APPLE = register("apple");
    public static final Item BREAD = register("bread");
    public static final Item DIAMOND_SWORD = register("diamond_sword");
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe");
    public static final Item BUNDLE = register("bundle");
    public static final Item CROSSBOW = register("crossbow");
    public static final Item WRITTEN_BOOK = register("written_book");
    public static final Item POTION = register("potion");

    private Items() {
    }

    private static Item register(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(path),
            new Item(new Item.Properties()));
    }

    /** Loading this class registers the items above; called by BuiltInRegistries. */
    public static void bootstrap() {
    }
}
