// Stand-in for Minecraft 1.21's BlockDataSource: NBT read from the block entity at a position pattern.
package net.minecraft.network.chat.contents;

public record BlockDataSource(String posPattern) implements DataSource {
}
