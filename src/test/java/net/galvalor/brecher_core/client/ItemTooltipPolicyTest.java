/*
 * Checks, for every UiItemTooltipPolicy, two things: the lines
 * MinecraftUiRenderer.itemTooltipLines builds from an item's vanilla tooltip and an authored
 * tooltip, and what an open DeclarativeScreen actually draws when the mouse rests on that item
 * node. Each pass of the loop opens a new fullscreen screen holding a column with the item. It
 * renders the screen into a recording GuiGraphics at two mouse points and compares the recorded
 * tooltip texts. The screen is closed after the test so later tests start with none.
 */
package net.galvalor.brecher_core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiItemTooltipPolicy;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.UiTooltip;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: a hovered item node shows the lines its tooltip policy gives. */
class ItemTooltipPolicyTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void closeScreen() {
        mc.setScreen(null);
    }

    @Test
    void hoveredItemShowsTheLinesOfItsPolicy() {
        ItemStack gem = new ItemStack(Items.DIAMOND, 1);
        gem.set(DataComponents.CUSTOM_NAME, Component.literal("Gem"));
        // The custom name and the one lore line make the vanilla tooltip read Gem then Shiny, the
        // base that the VANILLA and APPEND expectations start from.
        gem.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Shiny")), List.of(Component.literal("Shiny"))));
        UiTooltip authored = UiTooltip.of(Component.literal("Mine"), Component.literal("Rare"));
        // APPEND puts the authored lines after the vanilla ones and REPLACE drops the vanilla
        // ones; a policy missing from this map gets null from get and fails the first assertion of
        // its pass.
        var expected = Map.of(UiItemTooltipPolicy.VANILLA, "Gem\nShiny",
                UiItemTooltipPolicy.APPEND, "Gem\nShiny\nMine\nRare",
                UiItemTooltipPolicy.REPLACE, "Mine\nRare");

        for (UiItemTooltipPolicy policy : UiItemTooltipPolicy.values()) {
            List<Component> lines = MinecraftUiRenderer.itemTooltipLines(policy, authored,
                    Screen.getTooltipFromItem(mc, gem));
            assertEquals(expected.get(policy), String.join("\n", lines.stream().map(Component::getString).toList()));

            // The column carries its own Panel tooltip, so the second check can tell the item's
            // tooltip from its parent's.
            UiNode tree = Ui.column(Ui.item(gem, policy, authored)).tooltip("Panel");
            UiScreenFactory.open(UiScreenSpec.builder("Items", controller -> tree)
                    .window(UiWindowSpec.fullscreen().build()).build());
            DeclarativeScreen screen = (DeclarativeScreen) mc.screen;
            UiRect box = screen.host().layout().bounds(item(screen.host().tree()));
            // Hovering the centre of the item's laid-out bounds must record exactly one tooltip
            // call, whose text is the policy's lines joined by newlines.
            assertEquals(List.of(expected.get(policy)), tooltips(screen, box.x() + box.width() / 2, box.y() + box.height() / 2));
            assertEquals(List.of("Panel"), tooltips(screen, 400, 200), "off the item the node tooltip shows");
        }
    }

    /**
     * Depth-first search for the first ITEM node; a non-item leaf has no children, so its stream
     * is empty and it yields null.
     */
    private static UiNode item(UiNode node) {
        return node.type() == UiNodeType.ITEM ? node
                : node.children().stream().map(ItemTooltipPolicyTest::item).filter(n -> n != null).findFirst().orElse(null);
    }

    private List<String> tooltips(DeclarativeScreen screen, int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(mc);
        screen.render(graphics, mouseX, mouseY, 0);
        return graphics.calls().stream().filter(c -> c.kind().equals("tooltip")).map(GuiGraphics.Call::text).toList();
    }
}
