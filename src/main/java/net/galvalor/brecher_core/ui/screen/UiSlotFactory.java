package net.galvalor.brecher_core.ui.screen;

import net.minecraft.world.inventory.Slot;

/** Creates the inventory slot matching one declared UI slot. */
@FunctionalInterface
public interface UiSlotFactory { Slot create(int containerIndex, UiSlotDefinition definition); }
