// Stand-in for Minecraft 1.21's SelectorContents: an entity selector; shows nothing until resolved.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * Keeps the pattern unparsed, while the real record also parses it into an entity selector.
 */
public record SelectorContents(String pattern, Optional<Component> separator) implements ComponentContents {
    public static final ComponentContents.Type<SelectorContents> TYPE = new ComponentContents.Type<>("selector");

    public String getPattern() {
        return pattern;
    }

    public Optional<Component> getSeparator() {
        return separator;
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }
}
