/*
 * Wraps Minecraft's text field so the theme draws the field's background, tint and border, while
 * the vanilla code still draws the text and caret. That text is moved right by the padding and
 * centred vertically. Mouse x values are moved back by the same padding before they reach the
 * vanilla click logic, so the caret lands where the pointer is. A left click that the field
 * handles records a drag anchor, and later drags select from that anchor to the pointer. Enter can
 * run an optional submit callback instead of the default key handling.
 */
package net.galvalor.brecher_core.client;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_core.client.internal.ThemeTextShadowProvider;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

class ThemedEditBox extends EditBox implements ThemeTextShadowProvider {
    private static final int TEXT_PADDING = 4;
	/**
	 * Shared by every instance and a no-op until configureNativeTextShadow replaces it; each
	 * constructor runs it as its last step.
	 */
	private static Consumer<ThemedEditBox> nativeTextShadowConfigurator = box -> {};
    private final UiTheme theme;
    private final UiTone tone;
    private final boolean textShadow;
	private Runnable onSubmit;
	/**
	 * Caret index where the last handled left click left the cursor; -1 until such a click
	 * happens, which turns drag selection off.
	 */
	private int dragAnchor = -1;

    ThemedEditBox(Font font, int x, int y, int width, int height, Component message,
            UiTheme theme, UiTone tone) {
        super(font, x, y, width, height, message);
        this.theme = theme;
        this.tone = tone;
        // Worked out once from the primary text colour, so a later change to the theme does not
        // alter this box.
        this.textShadow = theme.drawsTextShadow(theme.palette().primaryText());
        // Turns off the vanilla frame because renderWidget draws the themed surface and border
        // itself.
        setBordered(false);
        setTextColor(theme.palette().primaryText());
        setTextColorUneditable(theme.palette().secondaryText());
        // Runs after the colours are set, so the configurator sees a fully styled box.
        nativeTextShadowConfigurator.accept(this);
    }

    static void configureNativeTextShadow(Consumer<ThemedEditBox> configurator) {
        nativeTextShadowConfigurator = Objects.requireNonNull(configurator, "configurator");
    }

    @Override
    public boolean brecherCore$usesTextShadow() {
        return textShadow;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UiStateTokens tokens = theme.component(UiComponentKind.FIELD);
        // Disabled takes priority over hover or focus; the sprite key below makes the same choice,
        // for example "field.hovered".
        int surface = !active ? tokens.disabled()
                : (isHoveredOrFocused() ? tokens.hovered() : tokens.normal());
        Optional<ResourceLocation> texture = theme.resources().surface(
                "field." + (!active ? "disabled" : (isHoveredOrFocused() ? "hovered" : "normal")));
        // A theme sprite for the state is used when present; otherwise the state's flat colour
        // fills the rect.
        if (texture.isPresent()) {
            graphics.blitSprite(texture.get(), getX(), getY(), getWidth(), getHeight());
        } else {
            graphics.fill(getX(), getY(), getRight(), getBottom(), surface);
        }
        // The tone tint is 51/255 alpha, about 20%, laid over the surface and left out for
        // inactive fields.
        if (active && tone != UiTone.DEFAULT) {
            graphics.fill(getX(), getY(), getRight(), getBottom(),
                    withAlpha(theme.color(tone), 51));
        }
        // At least one pixel of border even when the theme sets zero.
        int borderWidth = Math.max(1, theme.metrics().borderWidth());
        int borderColor = isFocused()
                ? tone == UiTone.DEFAULT ? tokens.focusedBorder() : theme.color(tone)
                : theme.palette().border();
        // Each pass draws one pixel further in; a border of 3 on a 20x20 box draws 20x20, then
        // 18x18 at +1 and 16x16 at +2.
        for (int index = 0; index < borderWidth; index++) {
            graphics.renderOutline(getX() + index, getY() + index,
                    Math.max(0, getWidth() - index * 2), Math.max(0, getHeight() - index * 2), borderColor);
        }
        int innerHeight = getHeight();
		int lineHeight = Minecraft.getInstance().font.lineHeight;
		// For height 20 and line height 9 this gives (20-9)/2+1 = 6; it is clamped at 0 for boxes
		// shorter than a line.
		int textY = Math.max(0, (innerHeight - lineHeight) / 2 + 1);
        // Push and pop keep the text offset from leaking into anything drawn after this widget.
        graphics.pose().pushPose();
		graphics.pose().translate(TEXT_PADDING, textY, 0);
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
    }

	void onSubmit(Runnable onSubmit) {
		this.onSubmit = onSubmit;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (onSubmit != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
				&& canConsumeInput()) {
			onSubmit.run();
			return true;
		}
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

	/**
	 * Width minus padding on both sides, clamped at 0, so a 6-wide box gives 0.
	 */
	public int getInnerWidth() {
		return Math.max(0, getWidth() - TEXT_PADDING * 2);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		boolean handled = super.mouseClicked(padX(mouseX), mouseY, button);
		if (handled && button == 0) {
			// The anchor is the caret after the click, which super placed under the pointer.
			dragAnchor = getCursorPosition();
		}
		return handled;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (button == 0 && dragAnchor >= 0 && canConsumeInput()) {
			// Moves the caret to the pointer. The caret is saved and put back after the highlight
			// is set to the anchor, so the selection runs from anchor to pointer.
			onClick(padX(mouseX), mouseY);
			int cursor = getCursorPosition();
			setHighlightPos(dragAnchor);
			setCursorPosition(cursor);
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	private double padX(double mouseX) {
		// Only x inside the box is shifted, and it never goes below the left edge: with x=10, a
		// click at 12 maps to max(10, 8) = 10, the start of the text.
		return mouseX >= getX() && mouseX < getRight() ? Math.max(getX(), mouseX - TEXT_PADDING) : mouseX;
	}

    private static int withAlpha(int color, int alpha) {
        // Replaces the top byte: 0xFF3366AA with alpha 51 (0x33) gives 0x333366AA.
        return alpha << 24 | color & 0x00FFFFFF;
    }
}
