package net.galvalor.brecher_core.ui.theme;

/** Stateful color tokens reusable by composite controls. */
public record UiStateTokens(
    int normal, int hovered, int pressed, int disabled, int focusedBorder) {}
