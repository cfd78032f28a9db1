// Stand-in for Minecraft 1.21's WritableBookContent: the pages of a book being written.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
}
