package net.galvalor.brecher_core.ui.layout;

import net.minecraft.network.chat.Component;

/**
 * Minimal metrics boundary used by the deterministic engine.
 */
public interface UiTextMetrics {
    int width(Component component);

    int lineHeight(boolean heading);

    /**
     * DeterministicTextMetrics returns 0 for a non-positive width.
     */
    int wrappedLineCount(Component component, int width);
}
