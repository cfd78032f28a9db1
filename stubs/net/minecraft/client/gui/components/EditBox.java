// Stand-in for Minecraft 1.21's EditBox (with NeoForge's text-shadow setter): a one-line text
// field with a maximum length (32 by default), a cursor and a selection (the text between the
// cursor and the highlight position), typing, Backspace/Delete/Left/Right/Home/End (Shift extends
// the selection), a responder told of each edit that changes the text and of every setValue, and
// drawing of the visible text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    /** Index of the first character drawn, so the cursor stays inside the box. */
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** Replaces the text, cut to the maximum length, puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            setCursorPosition(cursorPos);
            setHighlightPos(highlightPos);
            onValueChange(value);
        }
    }

    /** Replaces the selection (or inserts at the cursor) with the allowed characters of text that still fit. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = Math.max(0, maxLength - value.length() + (end - start));
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                allowed.append(c);
            }
        }
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        String previous = value;
        value = new StringBuilder(value).replace(start, end, inserted).toString();
        setCursorPosition(start + inserted.length());
        setHighlightPos(cursorPos);
        if (!value.equals(previous)) {
            onValueChange(value);
        }
    }

    /** Deletes the selection if there is one, else count characters from the cursor (negative: before it). */
    public void deleteChars(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos);
        int end = Math.max(target, cursorPos);
        if (start == end) {
            return;
        }
        value = value.substring(0, start) + value.substring(end);
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Moves the cursor; without select the selection collapses onto it. */
    public void moveCursorTo(int position, boolean select) {
        setCursorPosition(position);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    /** NeoForge's addition: whether the text is drawn with a shadow (true by default). */
    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public boolean getTextShadow() {
        return textShadow;
    }

    /** Width available for text: the border takes 4 pixels on each side. */
    public int getInnerWidth() {
        return bordered ? getWidth() - 8 : getWidth();
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowed(codePoint)) {
            return false;
        }
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean select = Screen.hasShiftDown();
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursorTo(cursorPos + 1, select);
            case 263 -> moveCursorTo(cursorPos - 1, select);
            case 268 -> moveCursorToStart(select);
            case 269 -> moveCursorToEnd(select);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Puts the cursor before the character under the pointer (Shift keeps the selection anchor). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        int index = font.plainSubstrByWidth(shown, Math.max(0, offset)).length();
        moveCursorTo(displayPos + index, Screen.hasShiftDown());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(getX(), getY(), getRight(), getBottom(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, 0xFF000000);
        }
        int color = editable ? textColor : textColorUneditable;
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (getHeight() - 8) / 2 : getY();
        displayPos = Math.min(displayPos, value.length());
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.drawString(font, shown, textX, textY, color, textShadow);
        } else if (hint != null && value.isEmpty() && !isFocused()) {
            graphics.drawString(font, hint, textX, textY, color, textShadow);
        }
        int shownEnd = displayPos + shown.length();
        int selectionStart = Math.max(displayPos, Math.min(cursorPos, highlightPos));
        int selectionEnd = Math.min(shownEnd, Math.max(cursorPos, highlightPos));
        if (selectionStart < selectionEnd) {
            graphics.fill(textX + font.width(value.substring(displayPos, selectionStart)), textY - 1,
                    textX + font.width(value.substring(displayPos, selectionEnd)), textY + font.lineHeight,
                    0xFF0000FF);
        }
        if (isFocused() && cursorPos >= displayPos && cursorPos <= shownEnd) {
            int cursorX = textX + font.width(value.substring(displayPos, cursorPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    /** Keeps the first drawn character such that the text up to the cursor fits in the box. */
    private void scrollTo(int position) {
        displayPos = Math.min(displayPos, value.length());
        if (position < displayPos) {
            displayPos = position;
            return;
        }
        int inner = Math.max(0, getInnerWidth());
        while (displayPos < position && font.width(value.substring(displayPos, position)) > inner) {
            displayPos++;
        }
    }

    /** Printable characters only: no control characters, no DEL and no section sign. */
    private static boolean isAllowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }
}
