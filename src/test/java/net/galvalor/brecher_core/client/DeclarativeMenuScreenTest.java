/*
 * Drives container menu screens as the game would. A menu with one slot per layout definition is
 * put on a fresh client player, a spec with that layout is built into a screen by
 * UiMenuScreenFactory, and the screen is made current. Rendering goes into a fresh GuiGraphics
 * whose recorded calls are matched by kind and top-left corner, and nodes are found through the
 * host's computed layout. The controller field is filled while the body is built, so tests can
 * open and dismiss modals from outside. Cleanup clears the screen and the player, both of which
 * live on the shared Minecraft instance.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.Call;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNumberRange;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.screen.*;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiThemes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 11: container menu screens through the stand-in AbstractContainerScreen. */
class DeclarativeMenuScreenTest {
    /**
     * Key codes passed to keyPressed; KEY_S serves as the shortcut key in two tests.
     */
    private static final int TAB = 258, ESCAPE = 256, BACKSPACE = 259, KEY_S = 83;
    private final Minecraft mc = Minecraft.getInstance();
    private final List<String> log = new ArrayList<>();
    /**
     * Set each time a screen's body function runs, so it holds the controller of the screen opened
     * last.
     */
    private UiController controller;

    static final class TestMenu extends AbstractContainerMenu {
        final SimpleContainer container;

        TestMenu(UiMenuLayout layout) {
            // The container id, which the close packet checked in closingSendsContainerClosePacket
            // must carry.
            super(7);
            container = new SimpleContainer(layout.slotCount());
            for (var d : layout.slotDefinitions()) {
                // Using slots.size() as the container index makes slot n read container item n, so
                // setItem(i) puts a stack in the i-th laid-out slot.
                addSlot(new Slot(container, slots.size(), d.position().x(), d.position().y()));
            }
        }
    }

    @AfterEach
    void cleanUp() {
        mc.setScreen(null);
        mc.player = null;
    }

    /**
     * The extra operator can change the builder after layout and window are set, for example to
     * swap the fullscreen window for a centred one or to replace the chrome.
     */
    private DeclarativeMenuScreen<TestMenu> open(TestMenu menu, UiMenuLayout layout, UiNode body,
            UnaryOperator<UiMenuScreenSpec.Builder<TestMenu>> extra) {
        // Every open creates a new player, and with it a new connection, so sent packets are
        // counted per opened screen.
        mc.player = new LocalPlayer(new ClientPacketListener());
        mc.player.containerMenu = menu;
        var builder = UiMenuScreenSpec.builder(menu, mc.player.getInventory(), Component.literal("Chest"),
                context -> { controller = context.controller(); return body; })
                .layout(layout).window(UiWindowSpec.fullscreen().build());
        var screen = UiMenuScreenFactory.create(extra.apply(builder).build());
        mc.setScreen(screen);
        return screen;
    }

    private DeclarativeMenuScreen<TestMenu> open(UiNode body) {
        // The menu and the spec use the same layout, so slots and definitions line up.
        return open(new TestMenu(UiMenuLayout.sessionOnly()), UiMenuLayout.sessionOnly(), body, b -> b);
    }

    private List<Call> render(DeclarativeMenuScreen<?> screen) {
        GuiGraphics graphics = new GuiGraphics(mc);
        // Renders with the mouse at -1, -1 and a partial tick of 0.
        screen.render(graphics, -1, -1, 0F);
        return graphics.calls();
    }

    private static boolean has(List<Call> calls, String kind, int x, int y) {
        // Exact match on kind and top-left corner; for example, a slot at (8, 18) is checked as
        // kind "item" at canvas x + 8, y + 18.
        return calls.stream().anyMatch(c -> c.kind().equals(kind) && c.x() == x && c.y() == y);
    }

    private static UiNode node(DeclarativeMenuScreen<?> screen, String key) {
        // Searches only the nodes the layout gave bounds to, and throws when no node has the key.
        return screen.host().layout().allBounds().keySet().stream()
                .filter(n -> n.key().filter(UiKey.of(key)::equals).isPresent()).findFirst().orElseThrow();
    }

    private static AbstractWidget widget(DeclarativeMenuScreen<?> screen, String label) {
        // Matches the label by prefix and takes the first in children order; every child is cast
        // to AbstractWidget.
        return screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    private static void click(DeclarativeMenuScreen<?> screen, double x, double y) {
        // Left button pressed and released at the same point.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private static void clickSlot(DeclarativeMenuScreen<TestMenu> screen, TestMenu menu, int index) {
        UiRect image = screen.menuCanvasBounds();
        Slot slot = menu.slots.get(index);
        // Slot positions are relative to the menu image, and + 8 aims at the middle of the
        // 16-pixel slot, so a slot at (8, 18) in an image at (100, 40) is clicked at (116, 66).
        click(screen, image.x() + slot.x + 8, image.y() + slot.y + 8);
    }

    private static String focused(DeclarativeMenuScreen<?> screen) {
        return ((AbstractWidget) screen.getFocused()).getMessage().getString();
    }

    private static UiNode button(String label, Runnable action, UiModifier modifier) {
        return Ui.button(UiKey.of(label), label, action).withModifier(modifier);
    }

    @Test
    void chestSlotsSitInCanvasOrWindowCentreWithChromeAndItems() {
        var layout = UiMenuLayouts.chest(3);
        var menu = new TestMenu(layout);
        // Index 62 is the last slot of this layout, which the assertions below expect at the last
        // hotbar position, canvas + 152, + 143.
        menu.container.setItem(0, new ItemStack(Items.DIAMOND, 3));
        menu.container.setItem(62, new ItemStack(Items.APPLE, 1));
        var screen = open(menu, layout, Ui.column(Ui.text("Header"), Ui.menuCanvas(UiKey.of("canvas"), 176, 168)), b -> b);
        assertSame(screen, mc.screen);
        UiRect canvas = screen.host().layout().bounds(node(screen, "canvas"));
        var calls = render(screen);
        assertTrue(has(calls, "item", canvas.x() + 8, canvas.y() + 18), "first container slot");
        assertTrue(has(calls, "item", canvas.x() + 152, canvas.y() + 143), "last hotbar slot");
        // Slot frames start one pixel up and left of the item, for example at 7, 17 around the
        // item at 8, 18.
        assertTrue(has(calls, "fill", canvas.x() + 7, canvas.y() + 17), "slot chrome");
        assertTrue(has(calls, "fill", canvas.x() + 7, canvas.y() + 84), "player inventory chrome");
        assertTrue(has(calls, "text", canvas.x() + 8, canvas.y() + 6), "title label");

        // Without a canvas node the image is centred in the window.
        var centred = open(menu, layout, Ui.text("Header"), b -> b);
        UiRect window = centred.host().windowBounds();
        // The 176 by 168 image is centred: in a window 400 wide at x 0, the first slot item lands
        // at (400 - 176) / 2 + 8 = 120.
        assertTrue(has(render(centred), "item", window.x() + (window.width() - 176) / 2 + 8,
                window.y() + (window.height() - 168) / 2 + 18));
    }

    @Test
    void slotRolesFromLayoutAndChromeHideOrMarkSlots() {
        // A 70 by 30 image with three slots at x 8, 26 and 44; the middle one is hidden by the
        // layout, and the layout carries a chrome built from none().
        var layout = UiMenuLayout.builder(70, 30)
                .group("c", List.of(UiSlotDefinition.at(8, 8), UiSlotDefinition.hidden(26, 8), UiSlotDefinition.at(44, 8)))
                .chrome(UiMenuChromeSpec.none().build()).build();
        var menu = new TestMenu(layout);
        for (int i = 0; i < 3; i++) {
            menu.container.setItem(i, new ItemStack(Items.BREAD, 1));
        }
        // The spec's chrome replaces the layout's: it hides slot 0 and marks slot 2 as output.
        var screen = open(menu, layout, Ui.menuCanvas(UiKey.of("canvas"), 70, 30), b -> b.chrome(
                UiMenuChromeSpec.familiar().slotRole(0, UiSlotRole.HIDDEN).slotRole(2, UiSlotRole.OUTPUT).build()));
        UiRect c = screen.host().layout().bounds(node(screen, "canvas"));
        var calls = render(screen);
        // Only slot 2 draws its bread, because slot 0 is hidden by the chrome and slot 1 by the
        // layout.
        assertEquals(List.of(c.x() + 44), calls.stream().filter(k -> k.kind().equals("item")).map(Call::x).toList());
        assertFalse(has(calls, "fill", c.x() + 7, c.y() + 7), "chrome-hidden slot has no frame");
        assertFalse(has(calls, "fill", c.x() + 25, c.y() + 7), "layout-hidden slot has no frame");
        int outputBorder = UiThemes.RIFT_DARK.component(UiComponentKind.MENU_SLOT).focusedBorder();
        // The output border spans x 43 to 61, one pixel around the item at 44, in the RIFT_DARK
        // menu-slot focused-border colour.
        assertTrue(calls.stream().anyMatch(k -> k.kind().equals("fill") && k.x() == c.x() + 43
                && k.x2() == c.x() + 61 && k.color() == outputBorder), "output slot border");
    }

    @Test
    void controlsWorkAndTabFollowsExplicitThenImplicitOrder() {
        var screen = open(Ui.column(
                button("A", () -> log.add("A"), UiModifier.builder().tabOrder(1).build()),
                button("B", () -> log.add("B"), UiModifier.DEFAULT),
                button("C", () -> log.add("C"), UiModifier.DEFAULT)));
        // A has tab order 1; B and C get 0 and 1 from the counter, so the cycle is B, A, C.
        assertEquals("A", focused(screen));
        // Each TAB steps on through the cycle and wraps from C back to B; the screen starts with A
        // focused.
        screen.keyPressed(TAB, 0, 0);
        assertEquals("C", focused(screen));
        screen.keyPressed(TAB, 0, 0);
        assertEquals("B", focused(screen));
        screen.keyPressed(TAB, 0, 0);
        assertEquals("A", focused(screen));
        AbstractWidget c = widget(screen, "C");
        // A click both runs the button's action and moves focus to that button.
        click(screen, c.getX() + 2, c.getY() + 2);
        assertEquals(List.of("C"), log);
        assertEquals("C", focused(screen));
    }

    @Test
    void keyboardAndMouseShortcutsClickTheWidgetCentre() {
        var screen = open(Ui.column(
                Ui.slider(UiKey.of("s1"), 0, 10, 1, 8, v -> log.add("key " + v))
                        .withModifier(UiModifier.builder().shortcut(UiKeyChord.key(KEY_S)).build()),
                Ui.slider(UiKey.of("s2"), 0, 10, 1, 8, v -> log.add("mouse " + v))
                        .withModifier(UiModifier.builder().shortcut(UiKeyChord.mouse(2)).build())));
        // Both shortcuts act at the slider's centre, not at the mouse position of 470, 265: on a
        // range from 0 to 10 that gives 5 for each slider.
        assertTrue(screen.keyPressed(KEY_S, 0, 0));
        assertTrue(screen.mouseClicked(470, 265, 2));
        assertEquals(List.of("key 5.0", "mouse 5.0"), log);
    }

    @Test
    void horizontalScrollbarDragScrollsHorizontallyOnBothWaysOverflow() {
        var screen = open(Ui.column(Ui.scroll(UiKey.of("sc"), true, true, Ui.spacer(900, 400))
                .withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(100, 60)).build())));
        UiNode scroll = node(screen, "sc");
        UiRect b = screen.host().layout().contentBounds(scroll);
        // A press 2 pixels above the content's bottom edge lands on the horizontal bar, which the
        // drag then moves 30 pixels right.
        assertTrue(screen.mouseClicked(b.x() + 10, b.bottom() - 2, 0));
        screen.mouseDragged(b.x() + 40, b.bottom() - 2, 0, 30, 0);
        screen.mouseReleased(b.x() + 40, b.bottom() - 2, 0);
        var state = screen.host().requiredState(UiKey.of("sc"));
        assertTrue(state.horizontalScrollOffset() > 0, "scrolled horizontally");
        // The vertical offset stays at 0 even though the content also overflows downwards.
        assertEquals(0, state.scrollOffset());
    }

    @Test
    void focusedNumberFieldCommitsBeforeButtonAction() {
        double[] value = {1};
        var screen = open(Ui.column(
                Ui.numberField(UiKey.of("n"), 1, new UiNumberRange(0, 10, 1), v -> value[0] = v),
                button("Save", () -> log.add("save " + value[0]), UiModifier.DEFAULT)));
        // The keys reach the number field, which the test expects to be focused on open: BACKSPACE
        // removes the 1 and 7 is typed, with no commit key.
        screen.keyPressed(BACKSPACE, 0, 0);
        screen.charTyped('7', 0);
        AbstractWidget save = widget(screen, "Save");
        // Clicking Save must commit the field's pending 7 before the action reads the value, which
        // gives "save 7.0".
        click(screen, save.getX() + 2, save.getY() + 2);
        assertEquals(List.of("save 7.0"), log);
    }

    @Test
    void modalClosedByAClickOnItsOwnButtonGivesFocusBackToItsOpener() {
        var screen = openDeleteModalFromTheKeyboard();
        AbstractWidget no = widget(screen, "No");
        click(screen, no.getX() + 2, no.getY() + 2);
        // The tick lets the dismissal take effect before the depth and focus are checked.
        screen.tick();
        assertEquals(0, screen.host().modalDepth());
        assertEquals("Delete", focused(screen));
    }

    @Test
    void modalClosedWithEnterOnItsOwnButtonGivesFocusBackToItsOpener() {
        var screen = openDeleteModalFromTheKeyboard();
        screen.keyPressed(TAB, 0, 0);
        assertEquals("No", focused(screen));
        // 257 is Enter, named ENTER in DeclarativeScreenTest; here it activates the focused No
        // button.
        screen.keyPressed(257, 0, 0);
        screen.tick();
        assertEquals(0, screen.host().modalDepth());
        assertEquals("Delete", focused(screen));
    }

    private DeclarativeMenuScreen<TestMenu> openDeleteModalFromTheKeyboard() {
        UiModalSpec modal = UiModalSpec.builder(Component.literal("Confirm"), c -> Ui.button(UiKey.of("no"), "No", c::dismissModal))
                .window(UiWindowSpec.dialog(UiWindowSize.COMPACT).build()).build();
        var screen = open(Ui.column(Ui.button(UiKey.of("name"), "Name", () -> {}),
                Ui.button(UiKey.of("delete"), "Delete", () -> controller.openModal(modal))));
        // Ticks on either side of the keys: TAB moves focus from Name to Delete, Enter on Delete
        // asks the controller for the modal, and the second tick brings that modal up.
        screen.tick();
        screen.keyPressed(TAB, 0, 0);
        screen.keyPressed(257, 0, 0);
        screen.tick();
        return screen;
    }

    @Test
    void modalBlocksSlotClicksAndKeys() {
        var layout = UiMenuLayouts.chest(1);
        var menu = new TestMenu(layout);
        menu.container.setItem(0, new ItemStack(Items.DIAMOND, 1));
        var screen = open(menu, layout, Ui.column(button("Base", () -> log.add("base"),
                UiModifier.builder().shortcut(UiKeyChord.key(KEY_S)).build())), b -> b);
        controller.openModal(UiModalSpec.builder(Component.literal("Modal"), c -> Ui.text("Blocking"))
                .window(UiWindowSpec.dialog(UiWindowSize.COMPACT).build()).build());
        // The modal shows only after this tick; the slot click, the shortcut and the TAB below
        // must all be swallowed by it.
        screen.tick();
        clickSlot(screen, menu, 0);
        screen.keyPressed(KEY_S, 0, 0);
        screen.keyPressed(TAB, 0, 0);
        // No stack was picked up, no action ran, and focus did not move to Base.
        assertTrue(menu.getCarried().isEmpty());
        assertTrue(log.isEmpty());
        assertFalse(widget(screen, "Base").isFocused());

        controller.dismissModal();
        screen.tick();
        // With the modal gone the same inputs work: the click picks up the diamond and the
        // shortcut runs Base's action.
        clickSlot(screen, menu, 0);
        screen.keyPressed(KEY_S, 0, 0);
        assertEquals(Items.DIAMOND, menu.getCarried().getItem());
        assertEquals(List.of("base"), log);
    }

    @Test
    void onlyClicksOutsideTheWindowCountAsOutside() {
        var layout = UiMenuLayouts.chest(1);
        var menu = new TestMenu(layout);
        menu.container.setItem(0, new ItemStack(Items.DIAMOND, 1));
        var screen = open(menu, layout, Ui.text("Body"),
                b -> b.window(UiWindowSpec.centered(UiWindowSize.COMPACT).build()));
        clickSlot(screen, menu, 0);
        UiRect window = screen.host().windowBounds();
        // Inside the window but off the image: the carried stack stays.
        click(screen, window.x() + 3, window.y() + window.height() / 2);
        assertEquals(Items.DIAMOND, menu.getCarried().getItem());
        // Three pixels left of the window counts as outside, so the carried diamond is dropped.
        click(screen, window.x() - 3, window.y() + window.height() / 2);
        assertTrue(menu.getCarried().isEmpty(), "outside click drops the carried stack");
    }

    @Test
    void closingSendsContainerClosePacket() {
        var menu = new TestMenu(UiMenuLayout.sessionOnly());
        var screen = open(menu, UiMenuLayout.sessionOnly(), Ui.text("Body"), b -> b);
        var player = mc.player;
        // ESCAPE closes the screen, sets the player's menu back to its inventory menu and sends
        // one close packet with the id given to TestMenu.
        screen.keyPressed(ESCAPE, 0, 0);
        assertNull(mc.screen);
        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(List.of(7), player.connection.sentPackets().stream()
                .map(p -> ((ServerboundContainerClosePacket) p).getContainerId()).toList());

        // A child screen that fails to open abandons the suspended menu screen, which closes the
        // container only while it is still the player's open menu.
        for (boolean stillOpen : new boolean[] {true, false}) {
            open(menu, UiMenuLayout.sessionOnly(), Ui.text("Body"), b -> b);
            if (!stillOpen) {
                // Simulates a container that is already closed, so abandoning the screen must not
                // send a packet.
                mc.player.containerMenu = mc.player.inventoryMenu;
            }
            assertThrows(IllegalStateException.class, () -> UiScreenFactory.open(UiScreenSpec.builder("Child",
                    c -> { throw new IllegalStateException("boom"); }).window(UiWindowSpec.fullscreen().build()).build()));
            // Counts only this iteration's packets, since open() gave the player a new connection.
            assertEquals(stillOpen ? 1 : 0, mc.player.connection.sentPackets().size());
            assertSame(mc.player.inventoryMenu, mc.player.containerMenu);
        }
    }
}
