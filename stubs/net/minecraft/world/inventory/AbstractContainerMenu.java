// Stand-in for Minecraft 1.21's AbstractContainerMenu: an id, the slots a menu screen shows, and
// the stack carried on the cursor. A PICKUP click swaps the clicked slot's stack with the carried
// one (a click outside, slot id -999, drops the carried stack); other click types change nothing.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /** Adds the slot and gives it the next menu index. */
    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType != ClickType.PICKUP) {
            return;
        }
        if (slotId == -999) {
            carried = ItemStack.EMPTY;
        } else if (slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            slot.set(carried);
            carried = inSlot;
        }
    }

    /** Called when the menu's screen goes away. */
    public void removed(Player player) {
    }
}
