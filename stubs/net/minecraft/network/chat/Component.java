// Stand-in for Minecraft 1.21's Component: a text tree of contents, a style and sibling components.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** A new component with the same contents and style and a new list holding the same siblings. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    /**
     * Rebuilt from the current Language on every call, with no cache.
     */
    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    @Override
    default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /** Siblings inherit this component's style wherever their own style leaves a field unset. */
    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
