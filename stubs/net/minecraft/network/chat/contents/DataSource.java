// Stand-in for Minecraft 1.21's DataSource: where an NBT component reads its data from.
package net.minecraft.network.chat.contents;

public interface DataSource {
}
