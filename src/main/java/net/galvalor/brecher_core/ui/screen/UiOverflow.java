package net.galvalor.brecher_core.ui.screen;

/** Overflow behavior for text content. */
public enum UiOverflow {
    /** Clip text that does not fit its extent. */
    CLIP,
    /** Scroll text that does not fit within its extent. */
    AUTO_SCROLL
}
