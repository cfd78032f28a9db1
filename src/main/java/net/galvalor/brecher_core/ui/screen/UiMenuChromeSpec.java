/*
 * An immutable description of the decorations drawn around a container menu: slot drawing style,
 * per-slot roles, and whether and where the title and inventory labels appear. Specs come only
 * from the Builder, which starts from familiar (themed recessed slots, both labels at default
 * positions) or none (no slot drawing, no labels). build rejects a RESOURCE style that has no
 * sprite.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class UiMenuChromeSpec {
    private final UiMenuSlotStyle slotStyle;
    private final ResourceLocation slotSprite;
    private final Map<Integer, UiSlotRole> roles;
    private final boolean title;
    private final boolean inventoryLabel;
    private final int titleX;
    private final int titleY;
    private final int inventoryX;
    private final int inventoryBottomOffset;

    private UiMenuChromeSpec(Builder builder) {
        this.slotStyle = builder.slotStyle;
        this.slotSprite = builder.slotSprite;
        // Map.copyOf freezes the roles so later builder calls do not reach a built spec; its
        // unspecified order does not matter because roles are only read by index.
        this.roles = Map.copyOf(builder.roles);
        this.title = builder.title;
        this.inventoryLabel = builder.inventoryLabel;
        this.titleX = builder.titleX;
        this.titleY = builder.titleY;
        this.inventoryX = builder.inventoryX;
        this.inventoryBottomOffset = builder.inventoryBottomOffset;
    }

    public static Builder familiar() {
        return new Builder();
    }

    /**
     * Starts from the defaults, so the label positions keep their familiar values even though both
     * labels are off.
     */
    public static Builder none() {
        return new Builder()
                .slotStyle(UiMenuSlotStyle.NONE)
                .title(false)
                .inventoryLabel(false);
    }

    public UiMenuSlotStyle slotStyle() {
        return slotStyle;
    }

    public Optional<ResourceLocation> slotSprite() {
        return Optional.ofNullable(slotSprite);
    }

    /**
     * Any index without an explicit role, including any index beyond the menu, reads as NORMAL.
     */
    public UiSlotRole role(int index) {
        return roles.getOrDefault(index, UiSlotRole.NORMAL);
    }

    public boolean title() {
        return title;
    }

    public boolean inventoryLabel() {
        return inventoryLabel;
    }

    public int titleX() {
        return titleX;
    }

    public int titleY() {
        return titleY;
    }

    public int inventoryX() {
        return inventoryX;
    }

    public int inventoryBottomOffset() {
        return inventoryBottomOffset;
    }

    public static final class Builder {
        private UiMenuSlotStyle slotStyle = UiMenuSlotStyle.THEMED_RECESSED;
        private ResourceLocation slotSprite;
        private final LinkedHashMap<Integer, UiSlotRole> roles = new LinkedHashMap<>();
        private boolean title = true;
        private boolean inventoryLabel = true;
        private int titleX = 8;
        private int titleY = 6;
        private int inventoryX = 8;
        private int inventoryBottomOffset = 94;

        public Builder slotStyle(UiMenuSlotStyle value) {
            this.slotStyle = Objects.requireNonNull(value, "slotStyle");
            return this;
        }

        /**
         * Setting a sprite also switches the style to RESOURCE, so a later slotStyle call can
         * still replace that style.
         */
        public Builder slotSprite(ResourceLocation value) {
            this.slotSprite = Objects.requireNonNull(value, "slotSprite");
            this.slotStyle = UiMenuSlotStyle.RESOURCE;
            return this;
        }

        /**
         * Negative indices are rejected, and a repeated index replaces the earlier role.
         */
        public Builder slotRole(int index, UiSlotRole role) {
            if (index < 0) {
                throw new IllegalArgumentException("Slot index cannot be negative");
            }
            roles.put(index, Objects.requireNonNull(role, "role"));
            return this;
        }

        public Builder title(boolean value) {
            this.title = value;
            return this;
        }

        public Builder inventoryLabel(boolean value) {
            this.inventoryLabel = value;
            return this;
        }

        /**
         * Coordinates are stored as given, with no sign or range check; the same applies to
         * inventoryPosition.
         */
        public Builder titlePosition(int x, int y) {
            this.titleX = x;
            this.titleY = y;
            return this;
        }

        public Builder inventoryPosition(int x, int bottomOffset) {
            this.inventoryX = x;
            this.inventoryBottomOffset = bottomOffset;
            return this;
        }

        public UiMenuChromeSpec build() {
            // This fails only when slotStyle(RESOURCE) was set and slotSprite was never called,
            // because slotSprite sets both.
            if (slotStyle == UiMenuSlotStyle.RESOURCE && slotSprite == null) {
                throw new IllegalStateException("Resource slot style requires a sprite");
            }
            return new UiMenuChromeSpec(this);
        }
    }
}
