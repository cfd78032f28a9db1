/*
 * Drawing surface handed to custom widgets: fills, text, a clip stack used in push/pop pairs, and
 * the underlying native graphics object.
 */
package net.galvalor.brecher_core.ui.custom;

import net.galvalor.brecher_core.ui.layout.UiRect;

public interface UiGraphics {
    void fill(UiRect rect, int color);

    void text(String text, int x, int y, int color, boolean shadow);

    void pushClip(UiRect clip);

    void popClip();

    Object nativeGraphics();
}
