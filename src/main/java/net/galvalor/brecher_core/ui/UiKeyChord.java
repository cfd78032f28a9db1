/*
 * Stores a keyboard key or mouse button together with a set of modifier flags, and tests incoming
 * input against it. The constructor limits modifiers to the four flag bits. Both match methods
 * convert the raw GLFW modifier bits through normalizeModifiers and then require an exact match,
 * so any extra held modifier prevents a match.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;

/** A device-neutral input chord. Keyboard codes use GLFW; mouse uses ordinal buttons. */
public record UiKeyChord(UiKeyChord.Device device, int code, int modifiers) {
    public enum Device { KEYBOARD, MOUSE }

    /**
     * These bits share values with GLFW's shift, control, alt and super flags, so
     * normalizeModifiers maps each of them onto itself.
     */
    public static final int SHIFT = 1 << 0;
    public static final int CONTROL = 1 << 1;
    public static final int ALT = 1 << 2;
    public static final int SUPER = 1 << 3;

    public UiKeyChord {
        Objects.requireNonNull(device, "device");
        if (code < 0) throw new IllegalArgumentException("Input code cannot be negative");
        if ((modifiers & ~(SHIFT | CONTROL | ALT | SUPER)) != 0) {
            throw new IllegalArgumentException("Unknown input modifiers: " + modifiers);
        }
    }

    public static UiKeyChord key(int keyCode) { return keyboard(keyCode, 0); }
    public static UiKeyChord keyboard(int keyCode, int modifiers) {
        return new UiKeyChord(Device.KEYBOARD, keyCode, modifiers);
    }

    public static UiKeyChord mouse(int button) { return mouse(button, 0); }
    public static UiKeyChord mouse(int button, int modifiers) {
        return new UiKeyChord(Device.MOUSE, button, modifiers);
    }

    public static UiKeyChord digit(int digit) {
        if (digit < 0 || digit > 9) throw new IllegalArgumentException("Digit must be between 0 and 9");
        // Uses the ASCII digit character as the key code, which equals the GLFW code for the
        // top-row digit keys; for example, digit(3) gives 51.
        return key('0' + digit);
    }

    public boolean matchesKeyboard(int keyCode, int activeModifiers) {
        // Digit chords also match the corresponding keypad keys (GLFW 320..329).
        boolean codeMatches = code == keyCode
                || code >= '0' && code <= '9' && keyCode == 320 + code - '0';
        // Modifiers are compared for equality. A chord without modifiers therefore fails while
        // Shift is held: the raw modifiers 1 normalize to SHIFT, which is not 0.
        return device == Device.KEYBOARD
                && codeMatches
                && modifiers == normalizeModifiers(activeModifiers);
    }

    public boolean matchesMouse(int button, int activeModifiers) {
        return device == Device.MOUSE
                && code == button
                && modifiers == normalizeModifiers(activeModifiers);
    }

    /**
     * Drops every GLFW bit above the fourth, so caps lock or num lock state does not affect
     * matching.
     */
    public static int normalizeModifiers(int glfwModifiers) {
        int result = 0;
        if ((glfwModifiers & 1) != 0) result |= SHIFT;
        if ((glfwModifiers & 2) != 0) result |= CONTROL;
        if ((glfwModifiers & 4) != 0) result |= ALT;
        if ((glfwModifiers & 8) != 0) result |= SUPER;
        return result;
    }
}
