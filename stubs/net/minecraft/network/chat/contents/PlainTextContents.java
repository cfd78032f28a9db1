// Stand-in for Minecraft 1.21's PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public record PlainTextContents(String text) implements ComponentContents {
    public static final ComponentContents.Type<PlainTextContents> TYPE = new ComponentContents.Type<>("text");
    public static final PlainTextContents EMPTY = new PlainTextContents("");

    public PlainTextContents {
        Objects.requireNonNull(text, "text");
    }

    public static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new PlainTextContents(text);
    }

    /**
     * EMPTY still hands "" to the consumer here; in the real class EMPTY is a separate object
     * whose walk calls no consumer.
     */
    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(text);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text);
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }
}
