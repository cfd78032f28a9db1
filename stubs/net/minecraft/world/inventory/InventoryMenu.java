// Stand-in for Minecraft 1.21's InventoryMenu: the player's own menu (container id 0), which the
// player falls back to when a container menu closes. It has no slots, as the player Inventory
// stand-in keeps no stacks.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(0);
    }
}
