/*
 * Tests that UiTooltip copies the components it is given and the ones it hands out, so later edits
 * to the caller's list, the caller's components or a returned line leave it unchanged. It also
 * checks that of rejects contents, arguments, hover actions and cyclic trees it cannot copy.
 * strings turns each line into plain text for comparison.
 */
package net.galvalor.brecher_core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import org.junit.jupiter.api.Test;

/** Job 13: UiTooltip keeps private copies of its lines and rejects what it cannot copy. */
class UiTooltipTest {
    @Test
    void linesAreCopiedOnTheWayInAndOut() {
        // The input component and list are both changed after construction; only "Hello" must
        // remain.
        MutableComponent line = Component.literal("Hello");
        List<Component> input = new ArrayList<>(List.of(line));
        UiTooltip tooltip = new UiTooltip(input);
        line.append(" world");
        input.add(Component.literal("extra"));
        ((MutableComponent) tooltip.lines().get(0)).append("!");
        assertEquals(List.of("Hello"), strings(tooltip));
        // The returned list is unmodifiable.
        assertThrows(UnsupportedOperationException.class, () -> tooltip.lines().add(Component.literal("x")));

        MutableComponent name = Component.literal("Steve");
        MutableComponent hover = Component.literal("hover");
        // Copying is deep: the translation argument and the hover text are changed after of, and
        // the copy keeps their old text.
        UiTooltip nested = UiTooltip.of(Component.translatableWithFallback("k", "Hi %s", name)
                .withStyle(Style.EMPTY.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover))));
        name.append("!");
        hover.append("!");
        Component out = nested.lines().get(0);
        assertEquals("Hi Steve", out.getString());
        assertEquals("hover", out.getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT).getString());
        // joined puts a newline between lines.
        assertEquals("a\nb", UiTooltip.of(Component.literal("a"), Component.literal("b")).joined().getString());
    }

    @Test
    void unsupportedContentsArgumentsHoverActionsAndCyclesAreRejected() {
        // A contents type of its own, which the copy step has no way to duplicate.
        ComponentContents custom = () -> new ComponentContents.Type<>("custom");
        assertThrows(IllegalArgumentException.class, () -> UiTooltip.of(MutableComponent.create(custom)));
        // An ArrayList as a translation argument is neither text nor a component, so it is
        // rejected.
        assertThrows(IllegalArgumentException.class,
                () -> UiTooltip.of(Component.translatable("k", new ArrayList<>())));
        // A hover action other than show-text is rejected.
        HoverEvent openUrl = new HoverEvent(new HoverEvent.Action<String>("open_url"), "https://example.org");
        assertThrows(IllegalArgumentException.class,
                () -> UiTooltip.of(Component.literal("x").withStyle(Style.EMPTY.withHoverEvent(openUrl))));
        MutableComponent loop = Component.literal("a");
        // Appending loop inside its own child makes a cycle that copying could never finish, so of
        // rejects it.
        loop.append(Component.literal("b").append(loop));
        assertThrows(IllegalArgumentException.class, () -> UiTooltip.of(loop));

        MutableComponent shared = Component.literal("s");
        // The same component appended twice is not a cycle; both uses are copied, giving "xss".
        assertEquals(List.of("xss"), strings(UiTooltip.of(Component.literal("x").append(shared).append(shared))));
    }

    private static List<String> strings(UiTooltip tooltip) {
        return tooltip.lines().stream().map(Component::getString).toList();
    }
}
