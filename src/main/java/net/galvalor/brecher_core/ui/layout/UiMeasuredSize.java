package net.galvalor.brecher_core.ui.layout;

/** The size a node asks for, in GUI pixels. */
public record UiMeasuredSize(int width, int height) {
}
