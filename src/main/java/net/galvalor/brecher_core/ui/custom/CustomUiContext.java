/*
 * Bundles what a custom renderer receives for one frame: its key, layout and clip rectangles,
 * graphics target, frame counter, partial tick, mouse position, focus state, theme and a rebuild
 * callback.
 */
package net.galvalor.brecher_core.ui.custom;

import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

/** Immutable snapshot given to a renderer for one frame. */
public record CustomUiContext(
    UiKey key,
    UiRect bounds,
    UiRect clip,
    UiGraphics graphics,
    long frame,
    float partialTick,
    double mouseX,
    double mouseY,
    boolean focused,
    UiTheme theme,
    Runnable requestRebuild
) {
    public CustomUiContext(
        UiKey key,
        UiRect bounds,
        UiRect clip,
        UiGraphics graphics,
        long frame,
        float partialTick,
        double mouseX,
        double mouseY,
        boolean focused
    ) {
        // The shorter form sets the theme to UiThemes.RIFT_DARK and the rebuild callback to a
        // no-op, so requestRebuild does nothing for contexts made this way.
        this(
            key,
            bounds,
            clip,
            graphics,
            frame,
            partialTick,
            mouseX,
            mouseY,
            focused,
            UiThemes.RIFT_DARK,
            () -> {}
        );
    }
}
