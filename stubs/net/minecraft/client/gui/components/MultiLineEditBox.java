// Stand-in for Minecraft 1.21's MultiLineEditBox: a text area whose value may hold newlines, with
// a character limit, a cursor, typing, Enter for a new line, Backspace/Delete/Left/Right and
// Home/End (within the cursor's line), a listener told of every value change, and drawing of its
// lines (or the placeholder while empty and unfocused).
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Minecraft's version word-wraps and scrolls its text and keeps a selection, with Shift, Control
 * and Up/Down handling; this stub keeps one cursor, no selection and no scrolling.
 */
public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int cursor;
    private Consumer<String> valueListener = value -> {};

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder,
            Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = Objects.requireNonNull(listener, "listener");
    }

    /** Replaces the text, cut to the character limit, puts the cursor at its end and tells the listener. */
    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused() || !isAllowed(codePoint)) {
            return false;
        }
        insert(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case 257, 335 -> insert("\n");
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            // Home and End go to the ends of the newline-delimited line here; in Minecraft they
            // follow the wrapped row shown on screen.
            case 268 -> cursor = value.lastIndexOf('\n', cursor - 1) + 1;
            case 269 -> {
                int lineEnd = value.indexOf('\n', cursor);
                cursor = lineEnd < 0 ? value.length() : lineEnd;
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        int textX = getX() + PADDING;
        int innerWidth = Math.max(0, getWidth() - PADDING * 2);
        if (value.isEmpty() && !isFocused()) {
            graphics.drawString(font, placeholder, textX, getY() + PADDING, 0xFF808080, false);
            return;
        }
        String[] lines = value.split("\n", -1);
        int lineStart = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineY = getY() + PADDING + i * font.lineHeight;
            // Each newline-separated line is cut at the inner width in this stub, whereas
            // Minecraft wraps a long line onto further rows.
            String shown = font.plainSubstrByWidth(lines[i], innerWidth);
            if (!shown.isEmpty()) {
                graphics.drawString(font, shown, textX, lineY, 0xFFE0E0E0, true);
            }
            int lineEnd = lineStart + lines[i].length();
            if (isFocused() && cursor >= lineStart && cursor <= lineEnd) {
                int cursorX = textX + font.width(lines[i].substring(0, cursor - lineStart));
                graphics.fill(cursorX, lineY - 1, cursorX + 1, lineY + font.lineHeight, 0xFFD0D0D0);
            }
            lineStart = lineEnd + 1;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    /** Inserts the allowed characters of text at the cursor, as many as the limit leaves room for. */
    private void insert(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\n' || isAllowed(c)) {
                allowed.append(c);
            }
        }
        int room = Math.max(0, characterLimit - value.length());
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        if (inserted.isEmpty()) {
            return;
        }
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        valueListener.accept(value);
    }

    private void delete(int count) {
        int target = Math.max(0, Math.min(value.length(), cursor + count));
        int start = Math.min(target, cursor);
        int end = Math.max(target, cursor);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        cursor = start;
        valueListener.accept(value);
    }

    private static boolean isAllowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }
}
