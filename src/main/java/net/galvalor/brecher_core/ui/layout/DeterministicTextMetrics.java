/*
 * Gives text sizes that depend only on the string, so layout can run without a real font: width is
 * six pixels per code point, and wrapping is estimated for each explicit line.
 */
package net.galvalor.brecher_core.ui.layout;

import net.minecraft.network.chat.Component;

/** Headless metrics with a fixed six-pixel width per code point. */
public final class DeterministicTextMetrics implements UiTextMetrics {
    public static final DeterministicTextMetrics INSTANCE = new DeterministicTextMetrics();

    private DeterministicTextMetrics() {}

    @Override
    public int width(Component component) {
        // Counts code points rather than chars, so a surrogate pair is 6 px wide; empty text still
        // measures 1 px, and "abc" measures 18.
        return Math.max(1, component.getString().codePointCount(0, component.getString().length()) * 6);
    }

    @Override
    public int lineHeight(boolean heading) {
        return heading ? 12 : 9;
    }

    @Override
    public int wrappedLineCount(Component component, int width) {
        if (width <= 0) {
            return 0;
        }
        // Limit -1 keeps trailing empty pieces, so "a\n" is two lines, and every piece takes at
        // least one line. Example: 10 code points (60 px) at width 25 gives ceil(2.4) = 3 lines.
        String[] explicit = component.getString().split("\\n", -1);
        int lines = 0;
        for (String line : explicit) {
            lines += Math.max(1, (int) Math.ceil(
                    (double) Math.max(1, line.codePointCount(0, line.length()) * 6) / width));
        }
        return lines;
    }
}
