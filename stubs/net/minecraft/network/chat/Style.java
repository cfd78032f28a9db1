// Stand-in for Minecraft 1.21's Style: an immutable text style (hover event only, the one part the
// project reads).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final HoverEvent hoverEvent;

    private Style(HoverEvent hoverEvent) {
        this.hoverEvent = hoverEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public boolean isEmpty() {
        return hoverEvent == null;
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(hoverEvent);
    }

    /** Returns this style with every unset field taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return isEmpty() ? parent : this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style style && Objects.equals(hoverEvent, style.hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{hoverEvent=" + hoverEvent + "}";
    }
}
