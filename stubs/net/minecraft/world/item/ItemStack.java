// Stand-in for Minecraft 1.21's ItemStack: an item, a count and the data components set on it.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;

/**
 * Items have no default components, so the stack's components are exactly its patch. Equality is
 * identity, as in vanilla.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item, int count) {
        this.item = Objects.requireNonNull(item, "item");
        this.count = count;
    }

    public ItemStack(Holder<Item> item, int count, DataComponentPatch patch) {
        this(item.value(), count);
        for (Map.Entry<DataComponentType<?>, Object> entry : patch.entrySet()) {
            components.put(entry.getKey(), entry.getValue());
        }
    }

    /** EMPTY itself, an air stack, or a count of zero or less. */
    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return item.builtInRegistryHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Returns the previous value; a null value removes the component. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            throw new UnsupportedOperationException("ItemStack.EMPTY cannot be changed");
        }
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> builder.set(cast(type), value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static DataComponentType<Object> cast(DataComponentType<?> type) {
        return (DataComponentType<Object>) type;
    }

    /** EMPTY for an empty stack; otherwise a new stack sharing the (immutable) component values. */
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(getItemHolder(), count, getComponentsPatch());
    }

    /** The custom name, else the item name component, else the item's own name. */
    public Component getHoverName() {
        Component customName = get(DataComponents.CUSTOM_NAME);
        if (customName != null) {
            return customName;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : item.getName(this);
    }

    /**
     * The hover name, then the lore's styled lines, then (advanced flag only) the item id. The
     * context and player are not consulted.
     */
    public List<Component> getTooltipLines(
            Item.TooltipContext context,
            net.minecraft.world.entity.player.Player player,
            TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName().copy());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) {
            lines.addAll(lore.styledLines());
        }
        if (flag.isAdvanced()) {
            lines.add(Component.literal(String.valueOf(BuiltInRegistries.ITEM.getKey(getItem()))));
        }
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
