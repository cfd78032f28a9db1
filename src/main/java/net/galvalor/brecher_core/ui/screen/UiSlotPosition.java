package net.galvalor.brecher_core.ui.screen;

/** Position of one item slot. */
public record UiSlotPosition(int x, int y) {}
