// Stand-in for Minecraft 1.21's KeybindContents: names a key mapping; shows its translated name.
package net.minecraft.network.chat.contents;

import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Shown as the translation of the mapping name (e.g. "key.jump"), or the name itself. */
public record KeybindContents(String name) implements ComponentContents {
    public static final ComponentContents.Type<KeybindContents> TYPE = new ComponentContents.Type<>("keybind");

    public String getName() {
        return name;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(Language.getInstance().getOrDefault(name));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, Language.getInstance().getOrDefault(name));
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }
}
