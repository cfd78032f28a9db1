/*
 * A clickable field that records a keyboard key or mouse button, with its modifiers, as a key
 * chord. A left click on it, or Enter, keypad Enter or Space, starts capture mode, which is held
 * in the shared UiWidgetState. While capturing, the next non-modifier key or any mouse button is
 * committed. Escape cancels, and Backspace or Delete clears the binding when the input allows it.
 * Each commit stores the chord in the state, ends capture and passes the value to the input's
 * onChanged callback. Drawing and narration both show either the capture prompt or the current
 * binding.
 */
package net.galvalor.brecher_core.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

final class KeybindFieldWidget extends AbstractWidget {
	private final UiNodePayload.KeybindInput input;
	private final UiWidgetState state;
	private final UiTheme theme;

	KeybindFieldWidget(
		int x,
		int y,
		int width,
		int height,
		Component narration,
		UiNodePayload.KeybindInput input,
		UiWidgetState state,
		UiTheme theme) {
		super(x, y, width, height, narration);
		this.input = input;
		this.state = state;
		this.theme = theme;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		UiStateTokens tokens = theme.component(UiComponentKind.KEYBIND);
		// Surface colour priority is disabled first, then capturing (the pressed token), then
		// hovered or focused, and otherwise normal.
		int surface = !this.active
			? tokens.disabled()
			: state.capturing()
			? tokens.pressed()
			: isHoveredOrFocused() ? tokens.hovered() : tokens.normal();
		MinecraftUiRenderer.drawSurface(
			graphics,
			new UiRect(getX(), getY(), width, height),
			surface,
			theme.metrics().cornerRadius());
		graphics.renderOutline(
			getX(),
			getY(),
			width,
			height,
			isFocused() ? tokens.focusedBorder() : theme.palette().border());
		Component text = state.capturing() ? CAPTURING : display(state.keyChord());
		Font font = Minecraft.getInstance().font;
		// Text is fitted to the width minus 10 pixels and then centred. For example, with width
		// 100 and fitted text 60 wide, x is offset by (100-60)/2 = 20. The +1 moves the text down
		// one pixel.
		FormattedCharSequence fitted =
			MinecraftUiRenderer.fitComponent(font, text, width - 10);
		graphics.drawString(
			font,
			fitted,
			getX() + (width - font.width(fitted)) / 2,
			getY() + (height - font.lineHeight) / 2 + 1,
			theme.palette().primaryText(),
			false);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// This callback carries no modifiers, so they are read from the live keyboard state.
		return mouseClicked(mouseX, mouseY, button, activeMouseModifiers());
	}

	boolean mouseClicked(double mouseX, double mouseY, int button, int modifiers) {
		if (!this.active) {
			return false;
		}
		// While capturing, any mouse button becomes the binding, even one clicked outside the
		// widget, because the position check comes only after this branch.
		if (state.capturing()) {
			commit(Optional.of(UiKeyChord.mouse(button, modifiers)));
			return true;
		}
		// Only the left button (0) over the widget starts capture. Setting focus makes the border
		// use the focused colour.
		if (isMouseOver(mouseX, mouseY) && button == 0) {
			playClick();
			state.capturing(true);
			setFocused(true);
			return true;
		}
		return false;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (!state.capturing()) {
			if (this.active && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
				|| keyCode == GLFW.GLFW_KEY_SPACE)) {
				playClick();
				// Starting capture from the keyboard does not call setFocused, unlike starting it
				// with a click.
				state.capturing(true);
				return true;
			}
			// With capture off, every other key goes to AbstractWidget's default handling.
			return super.keyPressed(keyCode, scanCode, modifiers);
		}
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			state.capturing(false);
			return true;
		}
		// When allowClear is false, these keys fall through and are bound like any other key.
		if ((keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE) && input.allowClear()) {
			commit(Optional.empty());
			return true;
		}
		// Modifier keys alone are not valid bindings; keep capturing.
		if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT
			|| keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT
			|| keyCode == GLFW.GLFW_KEY_LEFT_CONTROL
			|| keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL
			|| keyCode == GLFW.GLFW_KEY_LEFT_ALT
			|| keyCode == GLFW.GLFW_KEY_RIGHT_ALT
			|| keyCode == GLFW.GLFW_KEY_LEFT_SUPER
			|| keyCode == GLFW.GLFW_KEY_RIGHT_SUPER) {
			return true;
		}
		// Keyboard modifiers are normalised by UiKeyChord before the chord is built. Mouse chords
		// from mouseClicked use their modifiers as given.
		commit(Optional.of(UiKeyChord.keyboard(keyCode, UiKeyChord.normalizeModifiers(modifiers))));
		return true;
	}

	private void playClick() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null) {
			this.playDownSound(minecraft.getSoundManager());
		}
	}

	boolean isCapturing() {
		return state.capturing();
	}

	/**
	 * The new chord is stored and capture is turned off before onChanged runs, so the callback
	 * reads settled state.
	 */
	private void commit(Optional<UiKeyChord> value) {
		state.keyChord(value);
		state.capturing(false);
		input.onChanged().accept(value);
	}

	private static final Component CAPTURING =
		Component.translatableWithFallback("brecher_core.keybind.capturing", "Press a key or mouse button…");

	private static Component display(Optional<UiKeyChord> value) {
		return value.map(UiKeyChords::display)
			.orElseGet(() -> Component.translatableWithFallback("brecher_core.keybind.unbound", "Unbound"));
	}

	/**
	 * Builds GLFW modifier bits from Screen's shift, control and alt queries, and reads both Super
	 * keys directly from the window. For example, holding Ctrl+Shift gives GLFW_MOD_SHIFT |
	 * GLFW_MOD_CONTROL = 3.
	 */
	static int activeMouseModifiers() {
		int result = 0;
		if (Screen.hasShiftDown()) {
			result |= GLFW.GLFW_MOD_SHIFT;
		}
		if (Screen.hasControlDown()) {
			result |= GLFW.GLFW_MOD_CONTROL;
		}
		if (Screen.hasAltDown()) {
			result |= GLFW.GLFW_MOD_ALT;
		}
		long window = Minecraft.getInstance().getWindow().getWindow();
		if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SUPER)
			|| InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SUPER)) {
			result |= GLFW.GLFW_MOD_SUPER;
		}
		return result;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		// The narrated title is the widget's message, then ": ", then the same text shown on the
		// field's face.
		output.add(
			NarratedElementType.TITLE,
			Component.empty()
				.append(getMessage())
				.append(": ")
				.append(state.capturing() ? CAPTURING : display(state.keyChord())));
		if (isFocused()) {
			output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.focused"));
		}
	}
}
