// Stand-in for Minecraft 1.21's StringSplitter: word-wraps and cuts styled text by a fixed advance per character.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final int advance;

    /** Every code point is {@code advance} pixels wide. */
    public StringSplitter(int advance) {
        this.advance = advance;
    }

    /**
     * Wraps at spaces (the space at a break is dropped), cuts a word that is wider than a line,
     * and breaks at '\n'. Each line keeps at least one character, and empty text gives one empty
     * line. Styles are kept per piece; {@code style} is the parent style.
     */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        Flat flat = Flat.of(text, style);
        int n = flat.codePoints.length;
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        boolean more = true;
        while (more) {
            int width = 0;
            int lastSpace = -1;
            int end = n;
            int next = n;
            more = false;
            for (int i = start; i < n; i++) {
                int codePoint = flat.codePoints[i];
                if (codePoint == '\n') {
                    end = i;
                    next = i + 1;
                    more = true;
                    break;
                }
                if (width + advance > maxWidth && i > start) {
                    if (codePoint == ' ') {
                        end = i;
                        next = i + 1;
                    } else if (lastSpace > start) {
                        end = lastSpace;
                        next = lastSpace + 1;
                    } else {
                        end = i;
                        next = i;
                    }
                    more = next < n;
                    break;
                }
                if (codePoint == ' ') {
                    lastSpace = i;
                }
                width += advance;
            }
            lines.add(flat.slice(start, end));
            start = next;
        }
        return lines;
    }

    /** The longest styled head of {@code text} that is at most {@code maxWidth} wide. */
    public FormattedText headByWidth(FormattedText text, int maxWidth, Style style) {
        Flat flat = Flat.of(text, style);
        int count = Math.min(flat.codePoints.length, Math.max(0, maxWidth) / advance);
        return flat.slice(0, count);
    }

    /** The text as one array of code points, each with the index of its styled piece. */
    private record Flat(int[] codePoints, int[] pieceOf, List<Style> styles) {
        static Flat of(FormattedText text, Style parent) {
            List<Style> styles = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            List<Integer> pieces = new ArrayList<>();
            text.visit((pieceStyle, piece) -> {
                int index = styles.size();
                styles.add(pieceStyle);
                piece.codePoints().forEach(codePoint -> {
                    all.appendCodePoint(codePoint);
                    pieces.add(index);
                });
                return Optional.empty();
            }, parent);
            int[] pieceOf = pieces.stream().mapToInt(Integer::intValue).toArray();
            return new Flat(all.codePoints().toArray(), pieceOf, styles);
        }

        FormattedText slice(int start, int end) {
            List<FormattedText> parts = new ArrayList<>();
            int i = start;
            while (i < end) {
                int piece = pieceOf[i];
                StringBuilder run = new StringBuilder();
                while (i < end && pieceOf[i] == piece) {
                    run.appendCodePoint(codePoints[i++]);
                }
                parts.add(FormattedText.of(run.toString(), styles.get(piece)));
            }
            return parts.isEmpty() ? FormattedText.EMPTY : FormattedText.composite(parts);
        }
    }
}
