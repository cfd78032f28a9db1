package net.galvalor.brecher_core.ui.theme;

/** Concrete color tokens used by Brecher rendering. */
public record UiPalette(
    int surface,
    int elevatedSurface,
    int border,
    int primaryText,
    int secondaryText,
    int accent,
    int success,
    int information,
    int warning,
    int danger,
    int disabled,
    int scrim) {}
