/*
 * Tests UiMenuLayout, its builder, the chest preset from UiMenuLayouts and UiMenuCanvasValidator,
 * using only hand-built layouts and Slot objects. The tests check several things: the order in
 * which groups are flattened into one slot list, the canvas size derived for a preset, each slot's
 * role and position, and which inputs throw IllegalArgumentException. Slots come from createSlots,
 * or are built by hand and passed to validateSlots, so both checks of slot count and coordinates
 * against the layout are exercised.
 */
package net.galvalor.brecher_core.ui.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import org.junit.jupiter.api.Test;

/** Job 11 rules: UiMenuLayout validation and indices, UiMenuCanvasValidator. */
class UiMenuLayoutTest {
    /**
     * Backs every Slot built here; its 64 slots exceed the 45 of the one-row chest, the only
     * layout turned into slots.
     */
    private static final SimpleContainer CONTAINER = new SimpleContainer(64);

    /**
     * Position of a slot by its index in the flattened list over all groups.
     */
    private static UiSlotPosition at(UiMenuLayout layout, int index) {
        return layout.slotDefinitions().get(index).position();
    }

    @Test
    void chestFlattensGroupsInDeclarationOrderAndReportsRoles() {
        var chest = UiMenuLayouts.chest(3);
        assertEquals(List.of("container", UiMenuLayout.PLAYER_INVENTORY, UiMenuLayout.HOTBAR),
                List.copyOf(chest.groups().keySet()));
        // Three container rows, three inventory rows and the hotbar give 27 + 27 + 9 = 63 slots.
        assertEquals(63, chest.slotCount());
        assertEquals(176, chest.canvasWidth());
        assertEquals(168, chest.canvasHeight());
        // Container slots step 18 from (8, 18): slot 26 is row 2, column 8, so (8 + 8·18, 18 +
        // 2·18) = (152, 54); slot 27 starts the inventory and slot 54 the hotbar.
        assertEquals(new UiSlotPosition(152, 54), at(chest, 26));
        assertEquals(new UiSlotPosition(8, 85), at(chest, 27));
        assertEquals(new UiSlotPosition(8, 143), at(chest, 54));
        assertEquals(new UiSlotPosition(152, 143), at(chest, 62));
        // Each extra chest row adds 18 to the height: 168 + 3·18 = 222; rows outside 1..6 are
        // rejected.
        assertEquals(222, UiMenuLayouts.chest(6).canvasHeight());
        assertThrows(IllegalArgumentException.class, () -> UiMenuLayouts.chest(0));
        assertThrows(IllegalArgumentException.class, () -> UiMenuLayouts.chest(7));

        var mixed = UiMenuLayout.builder(100, 40)
                .grid("in", 8, 8, 2, 1, 18, UiSlotRole.NORMAL)
                .group("out", List.of(UiSlotDefinition.hidden(-20, 0),
                        new UiSlotDefinition(new UiSlotPosition(60, 8), UiSlotRole.OUTPUT)))
                .build();
        // The grid gives two NORMAL slots at indices 0 and 1, and the "out" group follows in
        // declared order; hidden accepts a negative x.
        assertEquals(List.of(UiSlotRole.NORMAL, UiSlotRole.NORMAL, UiSlotRole.HIDDEN, UiSlotRole.OUTPUT),
                List.of(mixed.role(0), mixed.role(1), mixed.role(2), mixed.role(3)));
        // Indices outside 0..slotCount-1 report NORMAL instead of throwing.
        assertEquals(UiSlotRole.NORMAL, mixed.role(-1));
        assertEquals(UiSlotRole.NORMAL, mixed.role(4));
    }

    @Test
    void builderRejectsBadCanvasGeometryGroupsAndPositions() {
        assertThrows(IllegalArgumentException.class, () -> UiMenuLayout.builder(-1, 10));
        assertThrows(IllegalArgumentException.class, () -> UiMenuLayout.builder(0, 10));
        assertThrows(IllegalArgumentException.class, () -> UiMenuLayout.builder(10, 0));
        // A 0 by 0 canvas is accepted though a single zero dimension is not.
        assertEquals(0, UiMenuLayout.builder(0, 0).build().slotCount());
        var builder = UiMenuLayout.builder(50, 50).grid("a", 0, 0, 1, 1, 18, UiSlotRole.NORMAL);
        // The name "a" is already used, so the group is rejected even though its position differs.
        assertThrows(IllegalArgumentException.class, () -> builder.grid("a", 20, 0, 1, 1, 18, UiSlotRole.NORMAL));
        assertThrows(IllegalArgumentException.class, () -> builder.grid("b", 0, 0, 0, 1, 18, UiSlotRole.NORMAL));
        assertThrows(IllegalArgumentException.class, () -> builder.grid("b", 0, 0, 1, 1, 0, UiSlotRole.NORMAL));
        // The second column would sit at MAX_VALUE - 10 + 18, past the int range, so the grid is
        // refused.
        assertThrows(IllegalArgumentException.class,
                () -> builder.grid("b", Integer.MAX_VALUE - 10, 0, 2, 1, 18, UiSlotRole.NORMAL));
        // Names containing '/' or made only of blanks are refused.
        assertThrows(IllegalArgumentException.class, () -> builder.group("a/b", List.of()));
        assertThrows(IllegalArgumentException.class, () -> builder.group(" ", List.of()));
        // Unlike hidden, a plain position may not be negative.
        assertThrows(IllegalArgumentException.class, () -> UiSlotDefinition.at(-1, 0));
        assertEquals(1, builder.build().slotCount(), "rejected groups are not kept");
    }

    @Test
    void createdAndMenuSlotsMustMatchLayoutOrderAndCoordinates() {
        var layout = UiMenuLayouts.chest(1);
        List<Slot> created = layout.createSlots("container",
                (index, definition) -> new Slot(CONTAINER, index, definition.position().x(), definition.position().y()));
        // Columns 0, 1 and 8 of the container row sit at 8 + column·18.
        assertEquals(List.of(8, 26, 152), List.of(created.get(0).x, created.get(1).x, created.get(8).x));
        assertThrows(IllegalArgumentException.class, () -> layout.createSlots("missing", (i, d) -> null));
        // The hotbar factory puts every slot at (0, 0), so the check against the layout's
        // coordinates fails and the message names the bad position.
        var wrong = assertThrows(IllegalArgumentException.class,
                () -> layout.createSlots(UiMenuLayout.HOTBAR, (i, d) -> new Slot(CONTAINER, i, 0, 0)));
        assertTrue(wrong.getMessage().contains("(0, 0)"), wrong.getMessage());

        var slots = new java.util.ArrayList<Slot>();
        // Using the list size as the index gives each slot its flattened index.
        layout.slotDefinitions().forEach(d -> slots.add(new Slot(CONTAINER, slots.size(), d.position().x(), d.position().y())));
        layout.validateSlots(slots);
        // 44 slots are one short of the 45 the one-row chest needs.
        assertThrows(IllegalArgumentException.class, () -> layout.validateSlots(slots.subList(0, 44)));
        // Slot 3 belongs at (8 + 3·18, 18) = (62, 18), so a y of 19 must be rejected.
        slots.set(3, new Slot(CONTAINER, 3, 62, 19));
        assertThrows(IllegalArgumentException.class, () -> layout.validateSlots(slots));
    }

    @Test
    void canvasValidatorFindsOneCanvasOfTheLayoutSize() {
        var layout = UiMenuLayouts.chest(3);
        assertTrue(UiMenuCanvasValidator.optionalCanvas(Ui.text("none"), layout).isEmpty());
        var canvas = Ui.menuCanvas(UiKey.of("c"), 176, 168);
        // The canvas is found through nested containers, and the same instance is returned.
        assertSame(canvas, UiMenuCanvasValidator.optionalCanvas(Ui.column(Ui.row(canvas)), layout).orElseThrow());
        // Height 166 does not match the layout's 168.
        assertThrows(IllegalArgumentException.class,
                () -> UiMenuCanvasValidator.optionalCanvas(Ui.menuCanvas(UiKey.of("c"), 176, 166), layout));
        // Two canvases in one tree are rejected even by the overload that takes no layout.
        assertThrows(IllegalArgumentException.class, () -> UiMenuCanvasValidator.optionalCanvas(
                Ui.column(canvas, Ui.row(Ui.menuCanvas(UiKey.of("d"), 176, 168)))));
    }
}
