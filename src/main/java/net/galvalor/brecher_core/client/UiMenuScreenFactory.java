/*
 * Builds a declarative container screen from a menu screen spec without opening it.
 */
package net.galvalor.brecher_core.client;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;

public final class UiMenuScreenFactory {
	private UiMenuScreenFactory() {
	}

	public static <M extends AbstractContainerMenu> DeclarativeMenuScreen<M> create(
		UiMenuScreenSpec<M> spec
	) {
		return new DeclarativeMenuScreen<>(spec);
	}
}
