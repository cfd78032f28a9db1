// Stand-in for Minecraft 1.21's Blocks: a handful of blocks, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block DIRT = register("dirt");
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block GLASS = register("glass");

    private Blocks() {
    }

    private static Block register(String path) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), new Block());
    }

    /** Loading this class registers the blocks above; called by BuiltInRegistries. */
    public static void bootstrap() {
    }
}
