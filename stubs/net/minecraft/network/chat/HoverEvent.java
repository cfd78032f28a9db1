// Stand-in for Minecraft 1.21's HoverEvent: what a piece of text shows when hovered (text, entity or item).
package net.minecraft.network.chat;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = Objects.requireNonNull(action, "action");
        this.value = value;
    }

    public Action<?> getAction() {
        return action;
    }

    /** The value when {@code actionType} is this event's action, otherwise null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> actionType) {
        return action == actionType ? (T) value : null;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof HoverEvent event
            && action == event.action
            && Objects.equals(value, event.value);
    }

    @Override
    public int hashCode() {
        return 31 * action.hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value=" + value + "}";
    }

    public static class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");
        public static final Action<ItemStackInfo> SHOW_ITEM = new Action<>("show_item");
        public static final Action<EntityTooltipInfo> SHOW_ENTITY = new Action<>("show_entity");

        private final String name;

        public Action(String name) {
            this.name = Objects.requireNonNull(name, "name");
        }

        public String getSerializedName() {
            return name;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }

    public static class EntityTooltipInfo {
        public final EntityType<?> type;
        public final UUID id;
        public final Optional<Component> name;

        public EntityTooltipInfo(EntityType<?> type, UUID id, Optional<Component> name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof EntityTooltipInfo info
                && Objects.equals(type, info.type)
                && Objects.equals(id, info.id)
                && Objects.equals(name, info.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id, name);
        }
    }

    /** Holds the stack itself; no copy is made on the way in or out. */
    public static class ItemStackInfo {
        private final ItemStack itemStack;

        public ItemStackInfo(ItemStack itemStack) {
            this.itemStack = Objects.requireNonNull(itemStack, "itemStack");
        }

        /**
         * Returns the very stack given to the constructor, while the real class keeps item, count
         * and component changes and builds its own stack on first request.
         */
        public ItemStack getItemStack() {
            return itemStack;
        }

        @Override
        public boolean equals(Object other) {
            // Two infos match only when they hold the same stack object, while the real class
            // compares item, count and component changes, so separate but equal stacks match
            // there.
            return this == other || other instanceof ItemStackInfo info && itemStack == info.itemStack;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(itemStack);
        }
    }
}
