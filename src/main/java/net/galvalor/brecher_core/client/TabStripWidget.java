/*
 * Shows a horizontal strip of tabs built from a list of options, with the selected id and a
 * horizontal scroll offset held in a shared UiWidgetState. Each tab is its label width plus 14
 * pixels wide, at least 36, and tabs are separated by the theme's spacingXs. When the summed width
 * exceeds the widget width, 12-pixel scroll buttons plus a 6-pixel gap are reserved at each end,
 * and the tabs are drawn in a scissored viewport between them. Clicks and arrow keys select only
 * enabled tabs, while Home and End prefer enabled ones. All of them go through select, which fires
 * onChanged only on a real change and then scrolls the chosen tab into view. Horizontal or
 * shift-held wheel input moves the offset, and render clamps any stored offset back into range.
 */
package net.galvalor.brecher_core.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import org.lwjgl.glfw.GLFW;

final class TabStripWidget extends AbstractWidget {
    /**
     * Width of each arrow button. Together with SCROLL_BUTTON_GAP, 18 pixels are removed from each
     * side of the viewport while the strip overflows.
     */
    private static final int SCROLL_BUTTON_WIDTH = 12;
    private static final int SCROLL_BUTTON_GAP = 6;

    private final List<UiOption> options;
    private final UiWidgetState state;
    private final Consumer<String> onChanged;
    private final UiTheme theme;

    TabStripWidget(
            final int x,
            final int y,
            final int width,
            final int height,
            final List<UiOption> options,
            final UiWidgetState state,
            final Consumer<String> onChanged,
            final UiTheme theme,
            final Component narrationMessage
    ) {
        // A blank narration message falls back to the translated tab-navigation label.
        super(x, y, width, height,
                narrationMessage.getString().isBlank()
                        ? Component.translatable("gui.narrate.tab_navigation")
                        : narrationMessage);
        this.options = options;
        this.state = state;
        this.onChanged = onChanged;
        this.theme = theme;
    }

    @Override
    protected void renderWidget(final GuiGraphics g, final int mouseX, final int mouseY, final float partialTick) {
        final Font font = Minecraft.getInstance().font;
        final boolean overflow = this.hasOverflow();
        final int viewportLeft = this.viewportLeft();
        final int viewportRight = this.viewportRight();
        // The stored offset may be fractional or out of range, for example after the widget width
        // changes. It is rounded and clamped to [0, maximumOffset], and written back only if it
        // differs, so clicks later use the same offset that was drawn. Example: stored 130.4 with
        // maximum 90 becomes 90.
        final int offset = Math.max(0, Math.min(this.maximumOffset(),
                (int) Math.round(this.state.scrollOffset())));
        if (offset != this.state.scrollOffset()) {
            this.state.scrollOffset(offset);
        }
        // Each arrow appears only when it can scroll further: left while offset > 0, right while
        // offset < maximum. drawScrollButton returns early for a disabled arrow, leaving its slot
        // blank.
        if (overflow) {
            this.drawScrollButton(g, this.getX(), "<", offset > 0, mouseX, mouseY);
            this.drawScrollButton(g, this.getRight() - SCROLL_BUTTON_WIDTH, ">",
                    offset < this.maximumOffset(), mouseX, mouseY);
        }

        // Tabs start shifted left by the offset. The scissor rect covers only the viewport, so tab
        // portions before the offset or past the right edge are clipped.
        int x = viewportLeft - offset;
        g.enableScissor(viewportLeft, this.getY(), viewportRight, this.getBottom());
        final UiStateTokens tokens = this.theme.component(UiComponentKind.TAB);
        for (final UiOption option : this.options) {
            // The same width formula is repeated in onClick, totalWidth, scrollByTab and
            // ensureSelectedVisible, and all of them must stay in step or hit testing and
            // scrolling drift from what is drawn. Example: a 50-pixel label gives 64, and a
            // 10-pixel label gives 24, raised to 36.
            final int w = Math.max(36, font.width(option.label()) + 14);
            final boolean selected = option.id().equals(this.state.selectedId());
            // Surface priority is disabled, then selected (pressed token), then hovered, then
            // normal. Hover also requires the pointer inside the visible viewport, so a clipped
            // part of a tab never lights up.
            final int surface = !option.enabled() ? tokens.disabled()
                    : selected ? tokens.pressed()
                    : x <= mouseX && mouseX < x + w && mouseX >= viewportLeft && mouseX < viewportRight
                    && this.getY() <= mouseY && mouseY < this.getBottom()
                    ? tokens.hovered() : tokens.normal();
            MinecraftUiRenderer.drawSurface(
                    g, new UiRect(x, this.getY(), w, this.getHeight()),
                    surface, this.theme.metrics().cornerRadius());
            // A 2-pixel accent bar along the bottom edge marks the selected tab.
            if (selected) {
                g.fill(x, this.getBottom() - 2, x + w, this.getBottom(),
                        this.theme.palette().accent());
            }
            // The label is fitted to the tab width minus a 4-pixel margin on each side, then
            // centred horizontally. It is centred vertically by line height and nudged down one
            // pixel.
            final FormattedCharSequence label = MinecraftUiRenderer.fitComponent(
                    font, option.label(), w - 8);
            g.drawString(font, label, x + (w - font.width(label)) / 2,
                    this.getY() + (this.getHeight() - font.lineHeight) / 2 + 1,
                    option.enabled() ? this.theme.palette().primaryText()
                            : this.theme.palette().secondaryText(), false);
            // This advance must match the spacing used in totalWidth so the last tab ends exactly
            // at the computed total.
            x += w + this.theme.metrics().spacingXs();
        }
        // Paired with the enableScissor call above; leaving it out would clip everything drawn
        // after this widget.
        g.disableScissor();
    }

    private void drawScrollButton(
            final GuiGraphics g,
            final int x,
            final String label,
            final boolean enabled,
            final int mouseX,
            final int mouseY
    ) {
        if (!enabled) {
            return;
        }
        final UiStateTokens tokens = this.theme.component(UiComponentKind.TAB);
        // The hover test uses only this button's own 12-pixel column and the widget's height.
        final boolean hovered = mouseX >= x
                && mouseX < x + SCROLL_BUTTON_WIDTH
                && mouseY >= this.getY()
                && mouseY < this.getBottom();
        final int surface = hovered ? tokens.hovered() : tokens.normal();
        MinecraftUiRenderer.drawSurface(g,
                new UiRect(x, this.getY(), SCROLL_BUTTON_WIDTH, this.getHeight()),
                surface, this.theme.metrics().cornerRadius());
        final Font font = Minecraft.getInstance().font;
        g.drawString(font, label, x + (SCROLL_BUTTON_WIDTH - font.width(label)) / 2,
                this.getY() + (this.getHeight() - font.lineHeight) / 2 + 1,
                this.theme.palette().primaryText(), false);
    }

    @Override
    public void onClick(final double mouseX, final double mouseY) {
        // While overflowing, any click left of the viewport (arrow or gap) scrolls back one tab,
        // and any click at or past its right edge scrolls forward. This happens even when the
        // arrow is hidden at a range end, where scrollByTab leaves the offset at that bound.
        if (this.hasOverflow()) {
            if (mouseX < this.viewportLeft()) {
                this.scrollByTab(-1);
                return;
            }
            if (mouseX >= this.viewportRight()) {
                this.scrollByTab(1);
                return;
            }
        }
        // The hit test mirrors the layout in renderWidget, restricted to the visible viewport. A
        // click on a disabled tab, in a gap between tabs or in the clipped area selects nothing.
        int x = this.viewportLeft() - (int) Math.round(this.state.scrollOffset());
        final Font font = Minecraft.getInstance().font;
        for (final UiOption option : this.options) {
            final int w = Math.max(36, font.width(option.label()) + 14);
            if (mouseX >= x && mouseX < x + w
                    && mouseX >= this.viewportLeft() && mouseX < this.viewportRight()
                    && option.enabled()) {
                this.select(option.id());
                return;
            }
            x += w + this.theme.metrics().spacingXs();
        }
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double scrollX,
            final double scrollY
    ) {
        // Plain vertical wheel input without shift returns false, leaving the event unconsumed.
        // Horizontal input is used when present; otherwise the vertical amount counts as
        // horizontal while shift is held.
        if (scrollX == 0 && !shiftDown()) {
            return false;
        }
        if (!this.hasOverflow()) {
            return false;
        }
        // Each wheel unit moves 24 pixels, and the delta is subtracted, so positive input scrolls
        // toward the first tab. Example: offset 40 with shift and scrollY 1 gives 16.
        final double delta = (scrollX != 0 ? scrollX : scrollY) * 24;
        final double next = Math.max(0,
                Math.min(this.maximumOffset(), this.state.scrollOffset() - delta));
        // Returning false when the clamped value is unchanged reports that the strip is already at
        // that end.
        if (next == this.state.scrollOffset()) {
            return false;
        }
        this.state.scrollOffset(next);
        return true;
    }

    private static boolean shiftDown() {
        // The null check keeps the shift query from running when no client instance exists.
        return Minecraft.getInstance() != null && Screen.hasShiftDown();
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_RIGHT
                || keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            // Right/Down step forward and Left/Up step back, wrapping and skipping disabled tabs
            // for at most size attempts. Example: 3 enabled tabs with index 2 selected, Right
            // gives (2 + 1 + 3) % 3 = 0. If every tab is disabled, the loop ends without selecting
            // and the key falls through to the checks below.
            final int direction = keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1;
            int index = this.index();
            for (int attempt = 0; attempt < this.options.size(); attempt++) {
                index = (index + direction + this.options.size()) % this.options.size();
                if (this.options.get(index).enabled()) {
                    this.select(this.options.get(index).id());
                    return true;
                }
            }
        }
        // Home picks the first enabled tab, or the first tab when none is enabled; End mirrors
        // this from the back.
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            this.select(this.options.stream().filter(UiOption::enabled).findFirst()
                    .orElse(this.options.getFirst()).id());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            this.select(this.options.reversed().stream().filter(UiOption::enabled).findFirst()
                    .orElse(this.options.getLast()).id());
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returns 0 when no option matches selectedId, so keyboard stepping and narration then start
     * from the first tab.
     */
    private int index() {
        for (int i = 0; i < this.options.size(); i++) {
            if (this.options.get(i).id().equals(this.state.selectedId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * ensureSelectedVisible runs even when the id is unchanged, so re-selecting the current tab
     * still scrolls it into view.
     */
    private void select(final String id) {
        if (!id.equals(this.state.selectedId())) {
            this.state.selectedId(id);
            this.onChanged.accept(id);
        }
        this.ensureSelectedVisible();
    }

    /**
     * Each tab contributes its width plus one gap, and the trailing gap is then removed; Math.max
     * keeps an empty list at 0 rather than negative. Example: tab widths 64 and 36 with spacing 4
     * give 68 + 40 - 4 = 104.
     */
    int totalWidth() {
        final Font font = Minecraft.getInstance().font;
        int width = 0;
        for (final UiOption option : this.options) {
            width += Math.max(36, font.width(option.label()) + 14)
                    + this.theme.metrics().spacingXs();
        }
        return Math.max(0, width - this.theme.metrics().spacingXs());
    }

    /**
     * Overflow is judged against the full widget width, not the viewport, so a strip that fits
     * whole never reserves space for the arrows.
     */
    private boolean hasOverflow() {
        return this.totalWidth() > this.getWidth();
    }

    private int viewportLeft() {
        return this.getX() + (this.hasOverflow() ? SCROLL_BUTTON_WIDTH + SCROLL_BUTTON_GAP : 0);
    }

    private int viewportRight() {
        return this.getRight() - (this.hasOverflow() ? SCROLL_BUTTON_WIDTH + SCROLL_BUTTON_GAP : 0);
    }

    private int viewportWidth() {
        // Kept at least 1 so offset arithmetic never sees a zero or negative viewport.
        return Math.max(1, this.viewportRight() - this.viewportLeft());
    }

    /**
     * Example: totalWidth 300 in a 200-pixel widget leaves a 164-pixel viewport and a maximum
     * offset of 136; without overflow it is 0.
     */
    private int maximumOffset() {
        return Math.max(0, this.totalWidth() - this.viewportWidth());
    }

    /**
     * Moving forward targets the start of the first tab that begins after the current offset,
     * capped at maximumOffset, or maximumOffset if there is none. Moving back targets the start of
     * the last tab that begins before the offset, or 0. Example: tab starts 0, 68 and 108 with
     * current 70 give 108 forward and 68 back.
     */
    private void scrollByTab(final int direction) {
        final int current = (int) Math.round(this.state.scrollOffset());
        int target = direction > 0 ? this.maximumOffset() : 0;
        int start = 0;
        final Font font = Minecraft.getInstance().font;
        for (final UiOption option : this.options) {
            final int width = Math.max(36, font.width(option.label()) + 14);
            if (direction > 0 && start > current) {
                target = Math.min(start, this.maximumOffset());
                break;
            }
            if (direction <= 0) {
                if (start >= current) {
                    break;
                }
                target = start;
            }
            start += width + this.theme.metrics().spacingXs();
        }
        this.state.scrollOffset(target);
    }

    /**
     * If the selected tab begins left of the offset, the offset moves to its start. If its right
     * edge passes the viewport, the offset moves so that edge lines up, capped at the maximum.
     * Example: start 200, width 50, offset 100 and viewport 120 give 250 > 220, so the offset
     * becomes 130. An unmatched id leaves the offset alone.
     */
    private void ensureSelectedVisible() {
        final Font font = Minecraft.getInstance().font;
        int start = 0;
        for (final UiOption option : this.options) {
            final int width = Math.max(36, font.width(option.label()) + 14);
            if (option.id().equals(this.state.selectedId())) {
                final int offset = (int) Math.round(this.state.scrollOffset());
                if (start < offset) {
                    this.state.scrollOffset(start);
                } else if (start + width > offset + this.viewportWidth()) {
                    this.state.scrollOffset(Math.min(this.maximumOffset(),
                            start + width - this.viewportWidth()));
                }
                return;
            }
            start += width + this.theme.metrics().spacingXs();
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        final int index = this.index();
        // Narration reads "<message>: <tab label> (i/n)" using the 1-based position from index().
        output.add(NarratedElementType.TITLE, Component.empty().append(this.getMessage())
                .append(": ").append(this.options.get(index).label())
                .append(" (" + (index + 1) + "/" + this.options.size() + ")"));
        if (this.isFocused()) {
            output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.focused"));
        }
    }
}
