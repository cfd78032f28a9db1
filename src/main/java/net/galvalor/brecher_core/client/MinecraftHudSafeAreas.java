package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.scores.DisplaySlot;
import net.galvalor.brecher_core.ui.layout.UiRect;

/** Conservative observation of the stock Gui controls Brecher HUD overlays may not occupy. */
final class MinecraftHudSafeAreas {
	private MinecraftHudSafeAreas() {}

	/**
	 * Returns an unmodifiable list, empty when the GUI is hidden or no level or player exists;
	 * every rectangle is clamped to the screen.
	 */
	static List<UiRect> current() {
		Minecraft mc = Minecraft.getInstance();
		int width = mc.getWindow().getGuiScaledWidth();
		int height = mc.getWindow().getGuiScaledHeight();
		if (mc.options.hideGui || mc.level == null || mc.player == null) {
			return List.of();
		}
		List<UiRect> areas = new ArrayList<>();
		// The hotbar and, when the player can be hurt, the stat bars form one protected band.
		boolean statBars = mc.gameMode != null && mc.gameMode.canHurtPlayer();
		// On a 427×240 screen with stat bars, the band starts at x=(427-182)/2=122 and
		// y=240-59=181.
		int hotbarBand = statBars ? 59 : 24;
		areas.add(new UiRect(
			Math.max(0, (width - 182) / 2),
			Math.max(0, height - hotbarBand),
			Math.min(182, width),
			Math.min(hotbarBand, height)));
		if (mc.options.chatVisibility().get() != ChatVisiblity.HIDDEN) {
			// Chat bounds scaled by getScale(), plus a fixed band for the input line.
			ChatComponent chat = mc.gui.getChat();
			// The scaled size is rounded up; for example, width 320 at scale 0.5 gives 160.
			int chatWidth = Math.min(
				width,
				Math.max(0, (int) Math.ceil(chat.getWidth() * chat.getScale())));
			int chatHeight = Math.min(
				height,
				Math.max(0, (int) Math.ceil(chat.getHeight() * chat.getScale())));
			// Chat height 90 on a 240-tall screen gives y=122 and height 118.
			areas.add(new UiRect(
				0,
				Math.max(0, height - chatHeight - 28),
				chatWidth,
				Math.min(chatHeight + 28, height)));
		}
		// A fixed band centred at the top, 220 wide and 45 tall.
		areas.add(new UiRect(
			Math.max(0, (width - 220) / 2),
			0,
			Math.min(220, width),
			Math.min(45, height)));
		// The status-effect list is reserved conservatively whenever effects are active.
		if (!mc.player.getActiveEffects().isEmpty()) {
			areas.add(new UiRect(
				Math.max(0, width - 35),
				0,
				Math.min(35, width),
				Math.min(120, height)));
		}
		if (mc.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR) != null) {
			// Right-hand 180 px, from a quarter down and half the height tall; height 240 gives y
			// 60 and height 120.
			areas.add(new UiRect(
				Math.max(0, width - 180),
				Math.max(0, height / 4),
				Math.min(180, width),
				Math.min(height / 2, height)));
		}
		// Fixed central bands above the hotbar.
		areas.add(new UiRect(Math.max(0, (width - 320) / 2), Math.max(0, height - 72), Math.min(320, width), Math.min(12, height)));
		areas.add(new UiRect(Math.max(0, (width - 260) / 2), Math.max(0, height - 56), Math.min(260, width), Math.min(12, height)));
		return List.copyOf(areas);
	}
}
