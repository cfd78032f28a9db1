// Stand-in for Minecraft 1.21's StorageDataSource: NBT read from a command storage id.
package net.minecraft.network.chat.contents;

import net.minecraft.resources.ResourceLocation;

public record StorageDataSource(ResourceLocation id) implements DataSource {
}
