/*
 * Draws a highlight behind the selected row of a list node and changes the selection by mouse
 * click or by the arrow, Home and End keys. Rows are the node's children, and each row's id is its
 * required key value, which is compared with the shared UiWidgetState's selectedId. Row positions
 * come from a precomputed layout result, and rows the layout never placed are neither highlighted
 * nor clickable. A selection change writes the new id into the state and then calls the node's
 * SelectableList payload onChanged callback; choosing the already-selected id does nothing.
 */
package net.galvalor.brecher_core.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

final class SelectableListWidget extends AbstractWidget {
    private final UiNode node;
    private final UiWidgetState state;
    private final UiLayoutResult layout;
    private final UiTheme theme;

    SelectableListWidget(
            final UiNode node,
            final UiWidgetState state,
            final UiLayoutResult layout,
            final UiTheme theme,
            final UiRect bounds,
            final Component narrationMessage
    ) {
        // Width and height are clamped to at least 1, so a zero-sized layout rect still yields a
        // widget. A blank narration message falls back to a translated "Selectable list" label.
        super(bounds.x(), bounds.y(), Math.max(1, bounds.width()), Math.max(1, bounds.height()),
                narrationMessage.getString().isBlank()
                        ? Component.translatableWithFallback(
                        "brecher_core.narration.selectable_list", "Selectable list")
                        : narrationMessage);
        this.node = node;
        this.state = state;
        this.layout = layout;
        this.theme = theme;
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Only the selection highlight is painted here, not the row contents. The containsKey
        // check keeps bounds() from being asked for rows that have no layout entry.
        for (final UiNode row : this.node.children()) {
            if (!this.layout.allBounds().containsKey(row)
                    || !row.requiredKey().value().equals(this.state.selectedId())) {
                continue;
            }
            final UiRect bounds = this.layout.bounds(row);
            graphics.fill(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), selectedSurface(this.theme));
        }
    }

    @Override
    public void onClick(final double mouseX, final double mouseY) {
        // The loop is index-based because select takes an index. The first row in child order
        // whose bounds contain the point wins, and a click outside every row changes nothing.
        for (int index = 0; index < this.node.children().size(); index++) {
            final UiNode row = this.node.children().get(index);
            if (this.layout.allBounds().containsKey(row)
                    && this.layout.bounds(row).contains(mouseX, mouseY)) {
                this.select(index);
                return;
            }
        }
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Down/Right and Up/Left step the selection with wrap-around. Enter, KP Enter and Space
        // return true without changing anything, so those keys count as handled.
        return switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_RIGHT -> {
                this.move(1);
                yield true;
            }
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_LEFT -> {
                this.move(-1);
                yield true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                this.select(0);
                yield true;
            }
            case GLFW.GLFW_KEY_END -> {
                this.select(this.node.children().size() - 1);
                yield true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> true;
            default -> super.keyPressed(keyCode, scanCode, modifiers);
        };
    }

    /**
     * If no child matches selectedId, current stays 0, so Down selects index 1 and Up selects the
     * last row. Size is added before the modulo because Java's % keeps the dividend's sign: with 4
     * rows, current 0 and direction -1 gives (0 - 1 + 4) % 4 = 3.
     */
    private void move(final int direction) {
        int current = 0;
        for (int index = 0; index < this.node.children().size(); index++) {
            if (this.node.children().get(index).requiredKey().value().equals(this.state.selectedId())) {
                current = index;
                break;
            }
        }
        this.select((current + direction + this.node.children().size()) % this.node.children().size());
    }

    /**
     * The early return means onChanged fires only on a real change. The state is updated before
     * the callback, so the callback already sees the new id in the state.
     */
    private void select(final int index) {
        final String id = this.node.children().get(index).requiredKey().value();
        if (id.equals(this.state.selectedId())) {
            return;
        }
        this.state.selectedId(id);
        this.node.payload(UiNodePayload.SelectableList.class).onChanged().accept(id);
    }

    /**
     * The highlight colour is the pressed token of the theme's OPTION component. Being static,
     * this method needs no widget instance.
     */
    static int selectedSurface(final UiTheme theme) {
        return theme.component(UiComponentKind.OPTION).pressed();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Narration reads "<message> (i/n)" with a 1-based position, for example "(3/5)" for the
        // third of five rows. When no row matches the selection it reports position 1.
        int index = 0;
        final int count = this.node.children().size();
        for (int i = 0; i < count; i++) {
            if (this.node.children().get(i).requiredKey().value().equals(this.state.selectedId())) {
                index = i;
                break;
            }
        }
        output.add(NarratedElementType.TITLE, Component.empty().append(this.getMessage())
                .append(" (" + (index + 1) + "/" + count + ")"));
        if (this.isFocused()) {
            output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.focused"));
        }
    }
}
