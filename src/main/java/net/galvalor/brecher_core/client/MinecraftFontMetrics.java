/*
 * Adapts Minecraft's Font to the layout module's text measurement interface.
 */
package net.galvalor.brecher_core.client;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.layout.UiTextMetrics;

final class MinecraftFontMetrics implements UiTextMetrics {
	private final Font font;

	MinecraftFontMetrics(Font font) {
		this.font = Objects.requireNonNull(font, "font");
	}

	@Override
	public int width(Component component) {
		return font.width(component);
	}

	@Override
	public int lineHeight(boolean heading) {
		// Headings get 3 extra pixels of line height, so a 9-pixel font gives 12.
		return heading ? font.lineHeight + 3 : font.lineHeight;
	}

	@Override
	public int wrappedLineCount(Component component, int width) {
		// A non-positive width gives 0 lines. Otherwise the result is at least 1, so an empty
		// component still takes one line.
		return width <= 0 ? 0 : Math.max(1, font.split(component, width).size());
	}
}
