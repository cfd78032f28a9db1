// Stand-in for Minecraft 1.21's FormattedCharSequence: a display-ordered run of styled code points.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/**
 * Read the text back with {@code accept}: each code point arrives with its style, in display
 * order. {@code accept} returns false when the sink stopped the walk early.
 */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int index = 0; index < text.length(); ) {
                int codePoint = text.codePointAt(index);
                if (!sink.accept(index, style, codePoint)) {
                    return false;
                }
                index += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> pieces = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence piece : pieces) {
                if (!piece.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
