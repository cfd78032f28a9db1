// Stand-in for Minecraft 1.21's AdventureModePredicate: which blocks an item may be placed on or break.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Lists the allowed blocks directly (vanilla holds block predicates). */
public final class AdventureModePredicate {
    /**
     * Encodes as {blocks: ["minecraft:stone", ...], show_in_tooltip: true}. Encoding needs every
     * block to be in BuiltInRegistries.BLOCK; parsing needs RegistryOps that can look up the block
     * registry, and every id to resolve there.
     */
    public static final Codec<AdventureModePredicate> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, AdventureModePredicate input) {
            List<T> blocks = new ArrayList<>();
            for (Block block : input.blocks) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                if (id == null) {
                    return DataResult.error(() -> "Unregistered block: " + block);
                }
                blocks.add(ops.createString(id.toString()));
            }
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("blocks"), ops.createList(blocks.stream()));
            map.put(ops.createString("show_in_tooltip"), ops.createBoolean(input.showInTooltip));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<AdventureModePredicate> parse(DynamicOps<T> ops, T input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error(() -> "Block references need registry ops");
            }
            Optional<HolderLookup.RegistryLookup<Block>> lookup = registryOps.lookup(BuiltInRegistries.BLOCK.key());
            if (lookup.isEmpty()) {
                return DataResult.error(() -> "No block registry in ops");
            }
            // The show_in_tooltip key is required here, so a missing key fails the whole parse.
            // Minecraft's codec treats it as optional and defaults it to true.
            DataResult<Boolean> showInTooltip = ops.get(input, "show_in_tooltip").flatMap(ops::getBooleanValue);
            return ops.get(input, "blocks").flatMap(ops::getStream).flatMap(elements -> {
                List<Block> blocks = new ArrayList<>();
                for (T element : elements.toList()) {
                    Optional<String> name = ops.getStringValue(element).result();
                    if (name.isEmpty()) {
                        return DataResult.error(() -> "Not a block id: " + element);
                    }
                    String value = name.get();
                    ResourceLocation id = ResourceLocation.tryParse(value);
                    Optional<Block> block = id == null ? Optional.empty() : lookup.get().get(id);
                    if (block.isEmpty()) {
                        return DataResult.error(() -> "Unknown block: " + value);
                    }
                    blocks.add(block.get());
                }
                return showInTooltip.map(show -> new AdventureModePredicate(blocks, show));
            });
        }
    };

    private final List<Block> blocks;
    private final boolean showInTooltip;

    public AdventureModePredicate(List<Block> blocks, boolean showInTooltip) {
        this.blocks = List.copyOf(blocks);
        this.showInTooltip = showInTooltip;
    }

    public List<Block> blocks() {
        return blocks;
    }

    public boolean showInTooltip() {
        return showInTooltip;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AdventureModePredicate predicate
            && showInTooltip == predicate.showInTooltip
            && blocks.equals(predicate.blocks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blocks, showInTooltip);
    }

    @Override
    public String toString() {
        return "AdventureModePredicate{blocks=" + blocks + ", showInTooltip=" + showInTooltip + "}";
    }
}
