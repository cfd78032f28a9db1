// Stand-in for Minecraft 1.21's Language: the current translation table, a plain key -> text map.
package net.minecraft.locale;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Starts empty; install a table with {@code Language.inject(new Language(Map.of(...)))}. */
public class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> entries;

    public Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** An unknown key answers the key itself. */
    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String defaultValue) {
        return entries.getOrDefault(key, defaultValue);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    /** Left-to-right only: the styled pieces are forwarded in their logical order. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> pieces = new ArrayList<>();
        text.visit((style, piece) -> {
            pieces.add(FormattedCharSequence.forward(piece, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(pieces);
    }
}
