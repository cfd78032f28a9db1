/*
 * Describes a container menu's slot layout: a canvas size, a chrome spec and named slot groups
 * kept in declaration order. The builder validates the canvas and each grid. build() then freezes
 * the groups and flattens all their slot definitions into one list, whose order gives every slot
 * its menu-wide index. That index drives role() and validateSlots(), which checks a menu's real
 * Slots against the layout. createSlots() builds and position-checks the Slots of a single group
 * through a factory.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.inventory.Slot;

/** Immutable ordered slot-group and chrome layout. */
public final class UiMenuLayout {
	public static final String PLAYER_INVENTORY = "player_inventory";
	public static final String HOTBAR = "hotbar";

	private final int canvasWidth;
	private final int canvasHeight;
	private final Map<String, UiSlotGroup> groups;
	private final UiMenuChromeSpec chrome;
	private final List<UiSlotDefinition> flattened;

	private UiMenuLayout(Builder builder) {
		this.canvasWidth = builder.canvasWidth;
		this.canvasHeight = builder.canvasHeight;
		// Copies the builder's map, so groups added to the builder after build() do not reach this
		// layout; LinkedHashMap keeps declaration order.
		this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(builder.groups));
		this.chrome = builder.chrome;
		var slots = new ArrayList<UiSlotDefinition>();
		// Global order is group order, then slot order within each group; for chest(3) the
		// container takes indices 0-26, the player inventory 27-53 and the hotbar 54-62.
		builder.groups.values().forEach(group -> slots.addAll(group.slots()));
		this.flattened = List.copyOf(slots);
	}

	public static Builder builder(int canvasWidth, int canvasHeight) {
		return new Builder(canvasWidth, canvasHeight);
	}

	public static UiMenuLayout sessionOnly() {
		// A 0x0 canvas with no slot groups and none() chrome, so slotCount() is 0.
		return builder(0, 0).chrome(UiMenuChromeSpec.none().build()).build();
	}

	public int canvasWidth() { return canvasWidth; }
	public int canvasHeight() { return canvasHeight; }
	public Map<String, UiSlotGroup> groups() { return groups; }
	public Optional<UiSlotGroup> group(String id) { return Optional.ofNullable(groups.get(id)); }
	public Optional<UiSlotGroup> playerInventory() { return group(PLAYER_INVENTORY); }
	public Optional<UiSlotGroup> hotbar() { return group(HOTBAR); }
	public UiMenuChromeSpec chrome() { return chrome; }
	public int slotCount() { return flattened.size(); }
	public List<UiSlotDefinition> slotDefinitions() { return flattened; }

	public UiSlotRole role(int index) {
		// Out-of-range indexes, negatives included, yield NORMAL instead of throwing.
		if (index < 0 || index >= flattened.size()) return UiSlotRole.NORMAL;
		return flattened.get(index).role();
	}

	/** Allocates real Slot objects in the exact order declared by this layout. */
	public List<Slot> createSlots(String groupName, UiSlotFactory factory) {
		var group = group(groupName).orElseThrow(() -> new IllegalArgumentException(
				"Unknown slot group: " + groupName));
		Objects.requireNonNull(factory, "factory");
		var created = new ArrayList<Slot>(group.slots().size());
		for (int local = 0; local < group.slots().size(); local++) {
			var definition = group.slots().get(local);
			// The factory receives the slot's index within this group, starting at 0, not its
			// menu-wide index; a null slot fails here.
			var slot = Objects.requireNonNull(factory.create(local, definition), "slot");
			requireCoordinates(slot, definition, "Slot factory for group '"
					+ groupName + "' at index " + local);
			created.add(slot);
		}
		return List.copyOf(created);
	}

	/** Verifies a menu's real Slots match the layout order and coordinates. */
	public void validateSlots(List<? extends Slot> actualSlots) {
		Objects.requireNonNull(actualSlots, "slots");
		// Checking the size first lets the loop index both lists in step, so a count mismatch is
		// reported before any coordinate.
		if (actualSlots.size() != flattened.size()) {
			throw new IllegalArgumentException("Menu has " + actualSlots.size()
					+ " slots but its layout describes " + flattened.size());
		}
		for (int index = 0; index < flattened.size(); index++) {
			var slot = Objects.requireNonNull(actualSlots.get(index), "slot at index " + index);
			requireCoordinates(slot, flattened.get(index), "Menu slot at index " + index);
		}
	}

	private static void requireCoordinates(Slot slot, UiSlotDefinition definition,
			String subject) {
		var expected = definition.position();
		// Positions must match exactly on both axes; any offset fails with both coordinate pairs
		// in the message.
		if (slot.x == expected.x() && slot.y == expected.y()) return;
		throw new IllegalArgumentException(subject + " is at (" + slot.x + ", " + slot.y
				+ ") but the layout requires (" + expected.x() + ", " + expected.y() + ")");
	}

	public static final class Builder {
		private final int canvasWidth;
		private final int canvasHeight;
		private final LinkedHashMap<String, UiSlotGroup> groups = new LinkedHashMap<>();
		/**
		 * Defaults to the familiar chrome unless chrome() replaces it.
		 */
		private UiMenuChromeSpec chrome = UiMenuChromeSpec.familiar().build();

		private Builder(int canvasWidth, int canvasHeight) {
			if (canvasWidth < 0 || canvasHeight < 0) {
				throw new IllegalArgumentException("Menu canvas size cannot be negative");
			}
			// Rejects a half-empty canvas: (0, 0) and (176, 168) pass, (176, 0) does not.
			if ((canvasWidth == 0) != (canvasHeight == 0)) {
				throw new IllegalArgumentException(
						"Menu canvas width and height must both be zero or positive");
			}
			this.canvasWidth = canvasWidth;
			this.canvasHeight = canvasHeight;
		}

		public Builder group(String id, List<UiSlotDefinition> slots) {
			var group = new UiSlotGroup(id, slots);
			// putIfAbsent keeps the first group under an id, so a duplicate throws without
			// replacing it.
			if (groups.putIfAbsent(id, group) != null) {
				throw new IllegalArgumentException("Duplicate slot group: " + id);
			}
			return this;
		}

		/** Declares `columns * rows` real slots starting at `(x, y)` and stepping by `spacing`. */
		public Builder grid(String id, int x, int y, int columns, int rows, int spacing,
				UiSlotRole role) {
			if (columns < 1 || rows < 1 || spacing < 1) {
				throw new IllegalArgumentException("Slot grid geometry must be positive");
			}
			Objects.requireNonNull(role, "role");
			int slotCount;
			try {
				// The sums are discarded and only prove that the far corner fits in an int; for
				// example, x 8 with 9 columns and spacing 18 gives 8 + 8 * 18 = 152.
				slotCount = Math.multiplyExact(columns, rows);
				Math.addExact(x, Math.multiplyExact(columns - 1, spacing));
				Math.addExact(y, Math.multiplyExact(rows - 1, spacing));
			} catch (ArithmeticException exception) {
				throw new IllegalArgumentException("Slot grid geometry exceeds the supported integer range",
						exception);
			}
			var slots = new ArrayList<UiSlotDefinition>(slotCount);
			// Row-major: each row's columns are added left to right before the next row starts.
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					slots.add(new UiSlotDefinition(
							new UiSlotPosition(x + column * spacing, y + row * spacing), role));
				}
			}
			return group(id, slots);
		}

		public Builder playerInventory(int x, int y) {
			// A 9x3 grid of 27 slots spaced 18 apart; hotbar() is the same grid with one row.
			return grid(PLAYER_INVENTORY, x, y, 9, 3, 18, UiSlotRole.NORMAL);
		}

		public Builder hotbar(int x, int y) {
			return grid(HOTBAR, x, y, 9, 1, 18, UiSlotRole.NORMAL);
		}

		public Builder chrome(UiMenuChromeSpec chrome) {
			this.chrome = Objects.requireNonNull(chrome, "chrome");
			return this;
		}

		public UiMenuLayout build() { return new UiMenuLayout(this); }
	}
}
