// Stand-in for Minecraft 1.21's Item: an item type, identified by its BuiltInRegistries.ITEM id.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final Holder<Item> holder = Holder.direct(this);

    public Item(Item.Properties properties) {
    }

    public Holder<Item> builtInRegistryHolder() {
        return holder;
    }

    /** "item.<namespace>.<path>", or "item.unregistered" before registration. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /**
     * The translated description id; with no translation, a name made from the id's path
     * ("diamond_sword" shows "Diamond Sword").
     */
    public Component getName(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatableWithFallback(getDescriptionId(),
            id == null ? "Unregistered Item" : titleCase(id.getPath()));
    }

    private static String titleCase(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder name = new StringBuilder();
        for (String word : last.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "unregistered_item" : id.getPath();
    }

    /** What a tooltip may consult besides the stack; nothing is modelled here. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    /** Item settings; none are modelled here. */
    public static class Properties {
    }
}
