/*
 * Builds a chest layout with the container grid, player inventory and hotbar stacked on one
 * canvas.
 */
package net.galvalor.brecher_core.ui.screen;

/** Ready-made layouts for common vanilla inventory shapes. */
public final class UiMenuLayouts {

	private UiMenuLayouts() {
	}

	public static UiMenuLayout chest(int rows) {
		if (rows < 1 || rows > 6) {
			throw new IllegalArgumentException("Chest rows must be between 1 and 6");
		}
		// For 3 rows the player inventory sits at y 85, the hotbar at 143, and the canvas is
		// 176x168.
		int playerY = 31 + rows * 18;
		return UiMenuLayout.builder(176, 114 + rows * 18)
				.grid("container", 8, 18, 9, rows, 18, UiSlotRole.NORMAL)
				.playerInventory(8, playerY)
				.hotbar(8, playerY + 58)
				.build();
	}
}
