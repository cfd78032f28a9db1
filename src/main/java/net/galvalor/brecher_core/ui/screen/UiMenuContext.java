/*
 * Bundles what menu screen code works with: the container menu, the player's inventory, the shared
 * menu layout and the screen controller, each required to be non-null.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record UiMenuContext<M extends AbstractContainerMenu>(
        M menu,
        Inventory inventory,
        UiMenuLayout layout,
        UiController controller) {
    public UiMenuContext {
        Objects.requireNonNull(menu, "menu");
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(controller, "controller");
    }
}
