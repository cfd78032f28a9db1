// Stand-in for Minecraft 1.21's player Inventory: only its owner and its title (no slots are kept here).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public Component getDisplayName() {
        return Component.translatable("container.inventory");
    }
}
