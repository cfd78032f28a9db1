/*
 * Callback that builds a menu's body node tree from its menu context.
 */
package net.galvalor.brecher_core.ui.screen;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.galvalor.brecher_core.ui.UiNode;

/** Builds the menu body tree. */
@FunctionalInterface
public interface UiMenuTreeBuilder<M extends AbstractContainerMenu> {
	UiNode build(UiMenuContext<M> context);
}
