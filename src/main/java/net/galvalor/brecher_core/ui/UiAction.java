/*
 * Describes a labelled command: an enabled flag, an optional key chord, a tooltip and the Runnable
 * to run. The record never changes after creation. disabled, shortcut and tooltip each return a
 * new action. The constructor copies the label and rebuilds the tooltip, so the stored objects are
 * not the caller's.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record UiAction(
        String id,
        Component label,
        boolean enabled,
        UiKeyChord shortcut,
        UiTooltip tooltip,
        Runnable action) {

    public UiAction {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Action id must be non-blank");
        }
        label = Objects.requireNonNull(label, "label").copy();
        // Rebuilding from lines() separates the stored tooltip from the caller's instance. A null
        // tooltip fails here, which is why the constructors without a tooltip pass
        // UiTooltip.EMPTY.
        tooltip = new UiTooltip(Objects.requireNonNull(tooltip, "tooltip").lines());
        Objects.requireNonNull(action, "action");
    }

    public UiAction(
            String id,
            Component label,
            boolean enabled,
            UiKeyChord shortcut,
            Runnable action) {
        this(id, label, enabled, shortcut, UiTooltip.EMPTY, action);
    }

    public static UiAction of(String id, Component label, Runnable action) {
        // The shortcut stays null until shortcut(...) is called, and that method itself rejects
        // null.
        return new UiAction(id, label, true, null, UiTooltip.EMPTY, action);
    }

    public static UiAction of(String id, String label, Runnable action) {
        return of(id, Component.literal(label), action);
    }

    /**
     * Carries every other field over unchanged; the constructor copies the label and tooltip
     * again.
     */
    public UiAction disabled() {
        return new UiAction(id, label, false, shortcut, tooltip, action);
    }

    public UiAction shortcut(UiKeyChord value) {
        return new UiAction(id, label, enabled, Objects.requireNonNull(value, "shortcut"),
                tooltip, action);
    }

    public UiAction tooltip(UiTooltip value) {
        return new UiAction(id, label, enabled, shortcut,
                Objects.requireNonNull(value, "tooltip"), action);
    }

    public UiAction tooltip(Component value) {
        return tooltip(UiTooltip.of(value));
    }

    public UiAction tooltip(String value) {
        return tooltip(UiTooltip.of(value));
    }

    @Override
    public Component label() {
        return label.copy();
    }

    @Override
    public UiTooltip tooltip() {
        // Returns a fresh tooltip on each call, so callers cannot share the instance this record
        // holds.
        return new UiTooltip(tooltip.lines());
    }
}
