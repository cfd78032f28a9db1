// Stand-in for Minecraft 1.21's NbtContents: an NBT path into a data source; shows nothing until resolved.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Stores the path text unparsed, while the real record also compiles it into an NBT path when
 * built.
 */
public record NbtContents(
        String nbtPath,
        boolean interpreting,
        Optional<Component> separator,
        DataSource dataSource) implements ComponentContents {
    public static final ComponentContents.Type<NbtContents> TYPE = new ComponentContents.Type<>("nbt");

    public String getNbtPath() {
        return nbtPath;
    }

    public boolean isInterpreting() {
        return interpreting;
    }

    public Optional<Component> getSeparator() {
        return separator;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }
}
