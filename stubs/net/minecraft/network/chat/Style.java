// Stand-in for Minecraft 1.21's Style: an immutable text style (colour and hover event only).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null);

    private final TextColor color;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, HoverEvent hoverEvent) {
        this.color = color;
        this.hoverEvent = hoverEvent;
    }

    public TextColor getColor() {
        return color;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public boolean isEmpty() {
        return this == EMPTY || color == null && hoverEvent == null;
    }

    public Style withColor(TextColor color) {
        return new Style(color, hoverEvent);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, hoverEvent);
    }

    /** Returns this style with every unset field taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (isEmpty()) {
            return parent;
        } else if (parent.isEmpty()) {
            return this;
        }
        return new Style(
            color != null ? color : parent.color,
            hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style
            && Objects.equals(color, style.color)
            && Objects.equals(hoverEvent, style.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", hoverEvent=" + hoverEvent + "}";
    }
}
