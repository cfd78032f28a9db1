// Stand-in for Minecraft 1.21's EntityDataSource: NBT read from the entities a selector picks.
package net.minecraft.network.chat.contents;

public record EntityDataSource(String selectorPattern) implements DataSource {
}
