// Stand-in for Minecraft 1.21's Player: its inventory, its open menu and its active status effects.
package net.minecraft.world.entity.player;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public abstract class Player {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory, true, this);
    /** The open menu; the inventory menu when no container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Map<ResourceLocation, MobEffectInstance> effects = new LinkedHashMap<>();

    public Inventory getInventory() {
        return inventory;
    }

    public abstract boolean isSpectator();

    /** One instance per effect: adding an effect the player already has replaces it. */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }
}
