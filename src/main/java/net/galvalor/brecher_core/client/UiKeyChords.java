/*
 * Turns a key chord into readable text: the modifier prefixes come first, always in the order
 * Ctrl, Shift, Alt, Super, then the key's or mouse button's display name from Minecraft's input
 * constants.
 */
package net.galvalor.brecher_core.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.galvalor.brecher_core.ui.UiKeyChord;

public final class UiKeyChords {
	private UiKeyChords() {
	}

	public static Component display(UiKeyChord chord) {
		Objects.requireNonNull(chord, "chord");
		MutableComponent result = Component.empty();
		// Modifier bits follow GLFW: shift 1, control 2, alt 4, super 8
		if ((chord.modifiers() & UiKeyChord.CONTROL) != 0) {
			result.append("Ctrl+");
		}
		if ((chord.modifiers() & UiKeyChord.SHIFT) != 0) {
			result.append("Shift+");
		}
		if ((chord.modifiers() & UiKeyChord.ALT) != 0) {
			result.append("Alt+");
		}
		if ((chord.modifiers() & UiKeyChord.SUPER) != 0) {
			result.append("Super+");
		}
		// Any device other than the keyboard is looked up as a mouse button, so a chord with
		// Control and Shift set reads "Ctrl+Shift+" followed by the button or key name.
		InputConstants.Type type = chord.device() == UiKeyChord.Device.KEYBOARD
			? InputConstants.Type.KEYSYM : InputConstants.Type.MOUSE;
		return result.append(type.getOrCreate(chord.code()).getDisplayName());
	}
}
