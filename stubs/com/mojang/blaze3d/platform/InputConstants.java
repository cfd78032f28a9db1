// Stand-in for Mojang's InputConstants: GLFW key codes, per-window held-key state and named keys.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;

    /** Held keys per window handle; the game asks GLFW, here the host (or a test) sets them. */
    private static final Map<Long, Set<Integer>> HELD = new ConcurrentHashMap<>();

    private InputConstants() {}

    public static boolean isKeyDown(long window, int key) {
        return HELD.getOrDefault(window, Set.of()).contains(key);
    }

    /** Host hook: presses or releases a key on a window. */
    public static void setKeyDown(long window, int key, boolean down) {
        Set<Integer> held = HELD.computeIfAbsent(window, ignored -> ConcurrentHashMap.newKeySet());
        if (down) {
            held.add(key);
        } else {
            held.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** One Key instance per code and type. */
        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, value -> new Key(this, value));
        }

        private String suffix(int code) {
            return this == MOUSE ? mouseSuffix(code) : keyboardSuffix(code);
        }

        private String fallback(int code) {
            return this == MOUSE ? mouseFallback(code) : keyboardFallback(code);
        }
    }

    /** A key or mouse button; its name is a translation key such as "key.keyboard.a". */
    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
            this.name = type.prefix + "." + type.suffix(value);
        }

        /** Translated through Language when it knows the name, otherwise a plain English name. */
        public Component getDisplayName() {
            return Component.translatableWithFallback(name, type.fallback(value));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static String keyboardSuffix(int code) {
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z
                || code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) {
            return String.valueOf(Character.toLowerCase((char) code));
        }
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) {
            return "f" + (code - GLFW.GLFW_KEY_F1 + 1);
        }
        if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) {
            return "keypad." + (code - GLFW.GLFW_KEY_KP_0);
        }
        // Fewer keys are named here than in the game, which also names keys such as caps lock,
        // punctuation and keypad operators. Those keys fall to the default here and are named by
        // their numeric code.
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> "space";
            case GLFW.GLFW_KEY_ESCAPE -> "escape";
            case GLFW.GLFW_KEY_ENTER -> "enter";
            case GLFW.GLFW_KEY_TAB -> "tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "backspace";
            case GLFW.GLFW_KEY_INSERT -> "insert";
            case GLFW.GLFW_KEY_DELETE -> "delete";
            case GLFW.GLFW_KEY_RIGHT -> "right";
            case GLFW.GLFW_KEY_LEFT -> "left";
            case GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_UP -> "up";
            case GLFW.GLFW_KEY_PAGE_UP -> "page.up";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "page.down";
            case GLFW.GLFW_KEY_HOME -> "home";
            case GLFW.GLFW_KEY_END -> "end";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
            case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
            case GLFW.GLFW_KEY_LEFT_SUPER -> "left.win";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "right.shift";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "right.control";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "right.alt";
            case GLFW.GLFW_KEY_RIGHT_SUPER -> "right.win";
            default -> code < 0 ? "unknown" : String.valueOf(code);
        };
    }

    /** "left.shift" becomes "Left Shift", "a" becomes "A", "f5" becomes "F5". */
    private static String keyboardFallback(int code) {
        StringBuilder result = new StringBuilder();
        for (String word : keyboardSuffix(code).split("\\.")) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private static String mouseSuffix(int button) {
        return switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
            default -> String.valueOf(button + 1);
        };
    }

    private static String mouseFallback(int button) {
        return switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "Left Button";
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "Right Button";
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "Middle Button";
            default -> "Button " + (button + 1);
        };
    }
}
