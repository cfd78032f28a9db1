// Stand-in for Minecraft 1.21's Font: every character advances 6 px and a line is 9 px tall; nothing is drawn.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Advance of every code point, in GUI pixels. */
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    public int width(String text) {
        return (int) text.codePoints().count() * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** Word-wrapped lines, see {@link StringSplitter#splitLines}. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY).stream()
                .map(Language.getInstance()::getVisualOrder)
                .toList();
    }

    /** The longest prefix that is at most {@code maxWidth} wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth) / ADVANCE;
        int[] codePoints = text.codePoints().toArray();
        return count >= codePoints.length ? text : new String(codePoints, 0, count);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The characters of a sequence, in display order. */
    static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
