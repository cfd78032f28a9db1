// Stand-in for Minecraft 1.21's ComponentContents: the own content of a component (text, key, ...).
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /** Contents that show nothing (unresolved scores, selectors, NBT) keep these defaults. */
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }

    Type<?> type();

    record Type<T extends ComponentContents>(String id) {
    }
}
