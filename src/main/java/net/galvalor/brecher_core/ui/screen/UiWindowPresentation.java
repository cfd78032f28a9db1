package net.galvalor.brecher_core.ui.screen;

/** How a window is placed within the viewport. */
public enum UiWindowPresentation {
    /**
     * Each constant carries no data and stores no sizes or offsets.
     */
    FULLSCREEN,
    CENTERED,
    DIALOG,
    ANCHORED
}
