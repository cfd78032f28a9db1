package net.galvalor.brecher_core.ui.theme;

/** Role-specific component surface tokens. */
public record UiComponentStyles(
    int controlSurface,
    int controlHover,
    int controlPressed,
    int cardSurface,
    int cardBorder,
    int progressTrack,
    int progressFill,
    int shadowColor) {}
