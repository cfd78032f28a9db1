/*
 * Draws a retained UI node tree into Minecraft's GuiGraphics, using the bounds, clip rectangles,
 * content sizes and scroll positions already resolved in a UiLayoutResult. Each public render
 * entry point starts a depth-first walk in renderNode. That walk skips hidden or unlaid-out nodes,
 * pushes a scissor where needed, dispatches on node type to a draw helper, calls LayerRenderer
 * hooks, recurses into children and finally draws scrollbars. The before and after menu-canvas
 * passes each get a fresh CanvasState whose flag flips at the MENU_CANVAS node, so together they
 * split the tree around the vanilla menu. renderTooltip runs separately: it prefers a hovered item
 * node, then a hovered non-interactive node that carries a tooltip.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_core.ui.UiItemTooltipPolicy;
import net.galvalor.brecher_core.ui.UiMeterSpec;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.UiOrientation;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.UiTooltip;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.layout.UiScrollPosition;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import net.galvalor.brecher_core.ui.theme.UiElevation;
import net.galvalor.brecher_core.ui.theme.UiStateTokens;
import net.galvalor.brecher_core.ui.theme.UiTheme;

/** Renders retained UI nodes and their layout-resolved geometry. */
public final class MinecraftUiRenderer {
    /**
     * Callback through which renderNode hands interactive and custom-widget nodes to outside
     * renderers, tagged with the phase in which it is called.
     */
    @FunctionalInterface
    public interface LayerRenderer {
        void render(UiNode node, LayerPhase phase);
    }

    /** Retained-renderer phases for interactive and custom payload integrations. */
    public enum LayerPhase {
        /** Draw after the node's normal visual and before its semantic children. */
        CONTENT,
        /** Open a custom-widget domain span before its semantic children. */
        BEFORE_CHILDREN,
        /** Close a custom-widget domain span after its semantic children. */
        AFTER_CHILDREN
    }

    /**
     * Delegates to the full overload with a no-op layer renderer, so interactive and custom-widget
     * nodes get only their built-in visuals.
     */
    public void render(
            GuiGraphics graphics,
            UiNode tree,
            UiLayoutResult layout,
            UiTheme theme,
            int mouseX,
            int mouseY,
            boolean drawRootSurface) {
        render(graphics, tree, layout, theme, mouseX, mouseY, drawRootSurface, (node, phase) -> {});
    }

    /**
     * Draws the whole tree in one FULL pass. The optional root surface goes first so every node
     * paints over it. Nodes of type MENU_CANVAS and their subtrees are still skipped, because
     * renderNode returns at them in every phase.
     */
    public void render(
            GuiGraphics graphics,
            UiNode tree,
            UiLayoutResult layout,
            UiTheme theme,
            int mouseX,
            int mouseY,
            boolean drawRootSurface,
            LayerRenderer layerRenderer) {
        // The root surface is drawn only when the layout holds bounds for the root; otherwise
        // layout.bounds(tree) has nothing resolved to draw.
        if (drawRootSurface && layout.allBounds().containsKey(tree)) {
            UiRect root = layout.bounds(tree);
            drawSurface(graphics, root, theme.palette().surface(), theme.metrics().cornerRadius());
        }
        renderNode(graphics, tree, layout, theme, layerRenderer, CanvasPhase.FULL, new CanvasState());
    }

    /** Draws content before the vanilla menu but excludes content behind a menu canvas. */
    public void renderBeforeMenuCanvas(
            GuiGraphics graphics,
            UiNode tree,
            UiLayoutResult layout,
            UiTheme theme,
            int mouseX,
            int mouseY,
            boolean drawRootSurface,
            LayerRenderer layers) {
        // Only this pass paints the root surface, so the surface sits under both this pass and the
        // later vanilla menu.
        if (drawRootSurface && layout.allBounds().containsKey(tree)) {
            UiRect root = layout.bounds(tree);
            drawSurface(graphics, root, theme.palette().surface(), theme.metrics().cornerRadius());
        }
        // A fresh CanvasState starts unseen, so nodes are drawn until the walk reaches the first
        // MENU_CANVAS node in depth-first order.
        renderNode(graphics, tree, layout, theme, layers, CanvasPhase.BEFORE, new CanvasState());
    }

    /** Draws content above the vanilla menu, following the menu canvas. */
    public void renderAfterMenuCanvas(
            GuiGraphics graphics,
            UiNode tree,
            UiLayoutResult layout,
            UiTheme theme,
            int mouseX,
            int mouseY,
            LayerRenderer layers) {
        // A new CanvasState walks the same tree again and flips at the same canvas node, so only
        // nodes after it are drawn. Nodes before it are still traversed so their children can be
        // reached.
        renderNode(graphics, tree, layout, theme, layers, CanvasPhase.AFTER, new CanvasState());
    }

    /**
     * Item nodes take precedence: any hovered ITEM or ITEM_SLOT suppresses the generic tooltip,
     * and the early return holds even when the merged item lines turn out empty.
     */
    public void renderTooltip(
            GuiGraphics graphics, UiNode tree, UiLayoutResult layout, int mouseX, int mouseY) {
        UiNode item = findItemTooltip(tree, layout, mouseX, mouseY, null);
        if (item != null) {
            UiNodePayload.Item data = item.payload(UiNodePayload.Item.class);
            // VANILLA hands the stack straight to vanilla tooltip rendering. Every other policy
            // builds vanilla's lines first and merges them with the node's own lines in
            // itemTooltipLines.
            if (data.tooltipPolicy() == UiItemTooltipPolicy.VANILLA) {
                graphics.renderTooltip(
                        Minecraft.getInstance().font, data.stack(), mouseX, mouseY);
            } else {
                List<Component> vanilla =
                        Screen.getTooltipFromItem(Minecraft.getInstance(), data.stack());
                List<Component> lines = itemTooltipLines(data, vanilla);
                if (!lines.isEmpty()) {
                    graphics.renderComponentTooltip(
                            Minecraft.getInstance().font, lines, mouseX, mouseY);
                }
            }
            return;
        }
        // The generic tooltip comes from the last matching non-interactive node found under the
        // mouse.
        UiNode hovered = findTooltip(tree, layout, mouseX, mouseY, null);
        if (hovered != null) {
            graphics.renderComponentTooltip(
                    Minecraft.getInstance().font, hovered.modifier().tooltip().lines(), mouseX, mouseY);
        }
    }

    /**
     * Recursive worker shared by all passes. The phase and the shared state decide whether this
     * node draws itself, but children are visited regardless so later nodes can still be drawn in
     * an AFTER pass.
     */
    private void renderNode(
            GuiGraphics g,
            UiNode node,
            UiLayoutResult layout,
            UiTheme theme,
            LayerRenderer layers,
            CanvasPhase phase,
            CanvasState state) {
        // A hidden node, or one missing from the layout, prunes its whole subtree, including layer
        // hooks and scrollbars.
        if (!node.modifier().visible() || !layout.allBounds().containsKey(node)) {
            return;
        }
        // Reaching the canvas marks the split point for the rest of this walk. The canvas and its
        // children are never drawn here, since the vanilla menu occupies that area.
        if (node.type() == UiNodeType.MENU_CANVAS) {
            state.seen = true;
            return;
        }
        // FULL always draws. BEFORE draws only until the canvas has been seen, and AFTER only once
        // it has. Because draw is fixed on entry, a container entered before the canvas still gets
        // its scrollbars in the BEFORE pass.
        boolean draw = phase == CanvasPhase.FULL
                || (phase == CanvasPhase.BEFORE && !state.seen)
                || (phase == CanvasPhase.AFTER && state.seen);
        UiRect b = layout.bounds(node);
        UiRect clip = layout.clip(node);
        // A clip with zero width or height means the node is fully hidden by its ancestors, so the
        // subtree is skipped without pushing a scissor.
        if (clip.width() == 0 || clip.height() == 0) {
            return;
        }
        // A scissor is pushed only when content can spill past the node: scroll viewports, nodes
        // clipped by an ancestor, CLIP text and headings, and images, since cover-scaled images
        // can overflow. Every push is paired with the pop in the finally block.
        boolean clipped = node.type() == UiNodeType.SCROLL
                || !clip.equals(b)
                || ((node.type() == UiNodeType.TEXT || node.type() == UiNodeType.HEADING)
                        && node.payload(UiNodePayload.Text.class).overflow() == UiNodePayload.TextOverflow.CLIP)
                || node.type() == UiNodeType.IMAGE;
        if (clipped) {
            g.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        }
        // The try keeps the scissor stack balanced if any draw call or layer hook throws.
        try {
            if (draw) {
                switch (node.type()) {
                    case PANEL, SECTION -> drawPanel(g, b, theme);
                    case TEXT, HEADING -> drawText(g, node, b, theme);
                    case DIVIDER -> {
                        UiOrientation orientation = node.payload(UiNodePayload.Divider.class).orientation();
                        if (orientation == UiOrientation.HORIZONTAL) {
                            // Draws a one-pixel rule through the middle of the bounds. For
                            // example, a horizontal divider of height 9 fills rows y+4 to y+5.
                            g.fill(
                                    b.x(),
                                    b.y() + b.height() / 2,
                                    b.right(),
                                    b.y() + b.height() / 2 + 1,
                                    theme.palette().border());
                        } else {
                            g.fill(
                                    b.x() + b.width() / 2,
                                    b.y(),
                                    b.x() + b.width() / 2 + 1,
                                    b.bottom(),
                                    theme.palette().border());
                        }
                    }
                    case BADGE -> drawBadge(g, node, b, theme);
                    case PROGRESS -> drawProgress(g, node, b, theme);
                    case METER -> drawMeter(g, node, b, theme);
                    case STATUS_ROW -> drawStatusRow(g, node, b, theme);
                    case IMAGE -> drawImage(g, node, b);
                    case ICON -> drawIcon(g, node, b);
                    case THEME_ICON -> drawThemeIcon(g, node, b, theme);
                    case ITEM, ITEM_SLOT -> drawItem(g, node, b, theme);
                    case FORM_FIELD -> drawFormField(g, node, b, layout, theme);
                    default -> {
                    }
                }
            }
            // Custom widgets get no built-in visual. Instead, the BEFORE_CHILDREN and
            // AFTER_CHILDREN hooks wrap their children, and both go through renderCustomLayer with
            // no-op clip steps.
            if (draw && node.type() == UiNodeType.CUSTOM_WIDGET) {
                // Close vanilla's pending batch before the layer renderer opens the domain span.
                renderCustomLayer(
                        g::flush,
                        () -> {},
                        () -> layers.render(node, LayerPhase.BEFORE_CHILDREN),
                        () -> {});
            }
            // Interactive nodes get their CONTENT hook after their own visual and before their
            // children, so children paint over whatever the hook draws.
            if (draw && node.interactive() && node.type() != UiNodeType.CUSTOM_WIDGET) {
                layers.render(node, LayerPhase.CONTENT);
            }
            // Children share the same phase and CanvasState, so the first MENU_CANVAS found
            // anywhere in the tree flips the state for every later node.
            for (UiNode child : node.children()) {
                renderNode(g, child, layout, theme, layers, phase, state);
            }
            if (draw && node.type() == UiNodeType.CUSTOM_WIDGET) {
                // Close the span before vanilla's next deferred render pass starts.
                renderCustomLayer(
                        g::flush,
                        () -> {},
                        () -> layers.render(node, LayerPhase.AFTER_CHILDREN),
                        () -> {});
            }
            // Scrollbars come after the children so they overlay the scrolled content, and they
            // are drawn while this node's scissor is still active.
            if (draw
                    && (node.type() == UiNodeType.SCROLL
                            || node.type() == UiNodeType.VIRTUAL_LIST
                            || node.type() == UiNodeType.VIRTUAL_GRID
                            || node.type() == UiNodeType.VIRTUAL_DATA_TABLE)) {
                drawScrollbars(g, node, b, layout, theme);
            }
        } finally {
            if (clipped) {
                g.disableScissor();
            }
        }
    }

    /**
     * Runs flush, enableClip, render, then flush and disableClip. The nested finally blocks make
     * the second flush run even if render throws, and disableClip run even if that flush throws.
     * If the first flush or enableClip throws, nothing after it runs.
     */
    static void renderCustomLayer(
            Runnable flush, Runnable enableClip, Runnable render, Runnable disableClip) {
        flush.run();
        enableClip.run();
        try {
            render.run();
        } finally {
            try {
                flush.run();
            } finally {
                disableClip.run();
            }
        }
    }

    /**
     * True only when the layer index equals the modal depth; for example, layer 2 at modal depth 2
     * renders, while layer 1 at depth 2 does not.
     */
    static boolean shouldRenderCustomWidgetLayer(int layer, int modalDepth) {
        return layer == modalDepth;
    }

    /**
     * A tooltip is attached only when input is enabled and a tooltip exists; either one being
     * false yields false.
     */
    static boolean shouldAttachWidgetTooltip(boolean inputEnabled, boolean tooltipPresent) {
        return inputEnabled && tooltipPresent;
    }

    /**
     * Layers from bottom to top: an offset shadow, the sprite or flat surface, then the border.
     * The shadow has the panel's own size shifted right and down by the shadow size, so it shows
     * only along the right and bottom edges.
     */
    private void drawPanel(GuiGraphics g, UiRect b, UiTheme theme) {
        PanelStyle style = panelStyle(theme);
        int shadow = style.shadowSize();
        if (shadow > 0) {
            drawSurface(
                    g,
                    new UiRect(b.x() + shadow, b.y() + shadow, b.width(), b.height()),
                    theme.components().shadowColor(),
                    theme.metrics().cornerRadius());
        }
        if (style.sprite().isPresent()) {
            // A theme sprite replaces the flat surface entirely; the shadow and border are still
            // drawn around it.
            g.blitSprite(style.sprite().get(), b.x(), b.y(), b.width(), b.height());
        } else {
            drawSurface(g, b, style.surface(), theme.metrics().cornerRadius());
        }
        int border = Math.max(0, theme.metrics().borderWidth());
        // Draws borderWidth nested one-pixel outlines, each inset one pixel further. A width of 2
        // on a 20x10 panel gives a 20x10 outline at (x, y) and an 18x8 outline at (x+1, y+1); zero
        // or negative widths draw none.
        for (int i = 0; i < border; i++) {
            g.renderOutline(
                    b.x() + i,
                    b.y() + i,
                    Math.max(0, b.width() - i * 2),
                    Math.max(0, b.height() - i * 2),
                    theme.components().cardBorder());
        }
    }

    /**
     * FLAT elevation uses the control surface colour, no shadow and the control sprite. Every
     * other elevation uses the card surface, the theme's shadow size and the panel sprite.
     */
    static PanelStyle panelStyle(UiTheme theme) {
        boolean flat = theme.elevation() == UiElevation.FLAT;
        return new PanelStyle(
                flat
                        ? theme.components().controlSurface()
                        : theme.components().cardSurface(),
                flat ? 0 : theme.metrics().shadowSize(),
                flat
                        ? theme.resources().controlSurfaceSprite()
                        : theme.resources().panelSurfaceSprite());
    }

    /**
     * Text colour precedence: a disabled node uses the disabled colour, then a non-default tone's
     * colour, then the heading or body typography colour.
     */
    private void drawText(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        Font font = Minecraft.getInstance().font;
        UiNodePayload.Text text = node.payload(UiNodePayload.Text.class);
        double scale = node.modifier().textScale();
        int color = !node.modifier().enabled()
                ? theme.palette().disabled()
                : node.modifier().tone() != UiTone.DEFAULT
                        ? theme.color(node.modifier().tone())
                        : text.heading()
                                ? theme.typography().headingColor()
                                : theme.typography().bodyColor();
        if (text.overflow() == UiNodePayload.TextOverflow.WRAP) {
            Component value = text.value();
            // Wrapping happens in unscaled font units, so the box width is divided by the text
            // scale. For example, 100 px at scale 2 wraps at 50. The minimum of 1 keeps the
            // splitter from getting a zero width.
            int wrapWidth = Math.max(1, (int) Math.floor(b.width() / scale));
            List<FormattedText> lines =
                    font.getSplitter()
                            .splitLines(value, wrapWidth, Style.EMPTY);
            // maxLines caps the lines considered; the loop below further keeps only lines whose
            // top edge starts above the box's bottom.
            int count = Math.min(text.maxLines(), lines.size());
            double lineHeight =
                    (text.heading() ? theme.typography().headingLineHeight() : theme.typography().bodyLineHeight())
                            * scale;
            int drawn = 0;
            // With b.y 0, bottom 20 and a line height of 9, lines start at 0, 9 and 18, so three
            // are drawn and the third may extend past the box.
            while (drawn < count
                    && b.y() + drawn * lineHeight < b.bottom()) {
                drawn++;
            }
            // Truncation means fewer lines were drawn than the wrap produced, whether from
            // maxLines or from height. The last drawn line then gets an ellipsis, styled with the
            // whole component's style.
            boolean truncated = drawn > 0 && drawn < lines.size();
            for (int i = 0; i < drawn; i++) {
                FormattedCharSequence sequence = i == drawn - 1 && truncated
                        ? ellipsisFit(font, lines.get(i), wrapWidth, value.getStyle())
                        : Language.getInstance().getVisualOrder(lines.get(i));
                drawScaledString(
                        g,
                        sequence,
                        b.x(),
                        b.y() + i * lineHeight,
                        color,
                        theme.drawsTextShadow(color),
                        scale);
            }
        } else {
            // ELLIPSIS fits the text to the unscaled width. Any other non-wrapping mode draws the
            // full text and relies on the scissor, which is pushed for CLIP text.
            FormattedCharSequence fitted = text.overflow() == UiNodePayload.TextOverflow.ELLIPSIS
                    ? fitComponent(
                            font,
                            text.value(),
                            Math.max(0, (int) Math.floor(b.width() / scale)))
                    : text.value().getVisualOrderText();
            // Centres one scaled line vertically. The zero floor keeps text that is taller than
            // the box anchored at the top instead of starting above it.
            double y = b.y() + Math.max(0.0D, (b.height() - font.lineHeight * scale) / 2.0D);
            drawScaledString(g, fitted, b.x(), y, color, theme.drawsTextShadow(color), scale);
        }
    }

    /**
     * The background is the tone colour at alpha 85 (one third opacity), and the text is drawn in
     * the full tone colour without a shadow.
     */
    private void drawBadge(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        int color = theme.color(node.modifier().tone());
        drawSurface(g, b, withAlpha(color, 85), theme.metrics().cornerRadius());
        Font font = Minecraft.getInstance().font;
        double scale = node.modifier().textScale();
        int horizontalPadding = badgeHorizontalPadding(scale);
        FormattedCharSequence text = fitComponent(
                font,
                node.payload(UiNodePayload.Badge.class).value(),
                Math.max(0, (int) Math.floor((b.width() - horizontalPadding * 2) / scale)));
        // Centres the text vertically with at least one pixel of top offset, plus half a pixel of
        // nudge.
        double y = b.y() + Math.max(1.0D, (b.height() - font.lineHeight * scale) / 2.0D) + 0.5D;
        drawScaledString(g, text, b.x() + horizontalPadding, y, color, false, scale);
    }

    /**
     * Translating before scaling keeps x and y in screen pixels while the glyphs scale around the
     * text's top-left corner. The push and pop restore the pose for later draws.
     */
    private static void drawScaledString(
            GuiGraphics graphics,
            FormattedCharSequence text,
            double x,
            double y,
            int color,
            boolean shadow,
            double scale) {
        graphics.pose().pushPose();
        graphics.pose().translate((float) x, (float) y, 0.0F);
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        graphics.drawString(Minecraft.getInstance().font, text, 0, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * Padding is five pixels times the scale, but never under two. For example, scale 1 gives 5,
     * scale 0.3 rounds 1.5 to 2, and scale 0.2 rounds to 1 and is raised to 2.
     */
    private static int badgeHorizontalPadding(double scale) {
        return Math.max(2, (int) Math.round(5.0D * scale));
    }

    /**
     * The bar height is capped at the theme's progress height and centred vertically within the
     * bounds.
     */
    private void drawProgress(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        int height = Math.min(b.height(), theme.metrics().progressHeight());
        int y = b.y() + (b.height() - height) / 2;
        int r = theme.metrics().cornerRadius();
        drawSurface(
                g, new UiRect(b.x(), y, b.width(), height), theme.components().progressTrack(), r);
        // The fill width is the rounded fraction of the full width; for example, 100 px at 0.254
        // gives 25. A zero width draws nothing, because drawSurface ignores empty rectangles.
        int filled = (int) Math.round(b.width() * node.payload(UiNodePayload.Progress.class).value());
        int color = node.modifier().tone() == UiTone.DEFAULT
                ? theme.components().progressFill()
                : theme.color(node.modifier().tone());
        drawSurface(g, new UiRect(b.x(), y, filled, height), color, r);
    }

    /**
     * Shares the progress track geometry and colour rules, then draws one of three fill styles by
     * mode.
     */
    private void drawMeter(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        UiMeterSpec spec = node.payload(UiNodePayload.Meter.class).spec();
        int height = Math.min(b.height(), theme.metrics().progressHeight());
        int y = b.y() + (b.height() - height) / 2;
        drawSurface(
                g,
                new UiRect(b.x(), y, b.width(), height),
                theme.components().progressTrack(),
                theme.metrics().cornerRadius());
        int color = node.modifier().tone() == UiTone.DEFAULT
                ? theme.components().progressFill()
                : theme.color(node.modifier().tone());
        if (spec.mode() == UiMeterSpec.Mode.INDETERMINATE) {
            // The block is a quarter of the width, at least 8 px. It advances one pixel every 8 ms
            // over a cycle of width plus block, starting a full block left of the bounds. At width
            // 100, the block is 25 and x runs from b.x-25 to b.x+99.
            int block = Math.max(8, b.width() / 4);
            int range = Math.max(1, b.width() + block);
            int x = b.x() + (int) ((System.nanoTime() / 8_000_000L) % range) - block;
            // Clamping left and right crops the block at both edges while it slides in and out.
            int left = Math.max(b.x(), x);
            int right = Math.min(b.right(), x + block);
            drawSurface(
                    g,
                    new UiRect(left, y, Math.max(0, right - left), height),
                    color,
                    theme.metrics().cornerRadius());
            return;
        }
        if (spec.mode() == UiMeterSpec.Mode.SEGMENTED) {
            int gap = 1;
            // Segment width splits what is left after the one-pixel gaps. For example, width 100
            // with 5 segments gives (100-4)/5 = 19, so segments start every 20 px. Segments with
            // an index below activeSegments use the fill colour.
            int segment = Math.max(1, (b.width() - Math.max(0, spec.segments() - 1) * gap) / spec.segments());
            for (int i = 0; i < spec.segments(); i++) {
                int x = b.x() + i * (segment + gap);
                g.fill(
                        x,
                        y,
                        Math.min(b.right(), x + segment),
                        y + height,
                        i < spec.activeSegments() ? color : theme.components().progressTrack());
            }
            return;
        }
        drawSurface(
                g,
                new UiRect(b.x(), y, (int) Math.round(b.width() * spec.value()), height),
                color,
                theme.metrics().cornerRadius());
    }

    /**
     * The label is left-aligned and the value right-aligned on one vertically centred line, both
     * at unscaled font size.
     */
    private void drawStatusRow(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        UiNodePayload.StatusRow row = node.payload(UiNodePayload.StatusRow.class);
        Font font = Minecraft.getInstance().font;
        int color = node.modifier().tone() == UiTone.DEFAULT
                ? theme.palette().primaryText()
                : theme.color(node.modifier().tone());
        int y = b.y() + (b.height() - font.lineHeight) / 2;
        g.drawString(font, row.label(), b.x(), y, color, theme.drawsTextShadow(color));
        g.drawString(
                font,
                row.value(),
                Math.max(b.x(), b.right() - font.width(row.value())),
                y,
                color,
                theme.drawsTextShadow(color));
    }

    private void drawImage(GuiGraphics g, UiNode node, UiRect b) {
        UiNodePayload.Image image = node.payload(UiNodePayload.Image.class);
        // The destination rectangle and source region both come from imageBlit; the texture
        // dimensions let blit map the u and v pixel coordinates.
        ImageBlit blit = imageBlit(image, b);
        g.blit(
                image.resource(),
                blit.x(),
                blit.y(),
                blit.width(),
                blit.height(),
                blit.u(),
                blit.v(),
                blit.sourceWidth(),
                blit.sourceHeight(),
                image.textureWidth(),
                image.textureHeight());
    }

    /**
     * Maps a scale mode to a destination rectangle and a source region. STRETCH maps the whole
     * source onto the bounds. FILL covers the bounds and crops the source around its centre.
     * ORIGINAL keeps a 1:1 size, and any other mode fits inside the bounds, centred.
     */
    static ImageBlit imageBlit(UiNodePayload.Image image, UiRect bounds) {
        int sw = image.sourceWidth();
        int sh = image.sourceHeight();
        if (image.scale() == UiNodePayload.ImageScale.STRETCH) {
            return new ImageBlit(
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    image.u(),
                    image.v(),
                    sw,
                    sh);
        }
        if (image.scale() == UiNodePayload.ImageScale.FILL) {
            // FILL takes the larger axis ratio so both axes are covered. For bounds 100x50 and a
            // 64x64 source, the scale is max(1.5625, 0.78125) = 1.5625, giving a 64x32 source
            // region shifted 16 down to stay centred.
            double scale = Math.max((double) bounds.width() / sw, (double) bounds.height() / sh);
            int sourceWidth = Math.max(1, (int) Math.round(bounds.width() / scale));
            int sourceHeight = Math.max(1, (int) Math.round(bounds.height() / scale));
            return new ImageBlit(
                    bounds.x(),
                    bounds.y(),
                    bounds.width(),
                    bounds.height(),
                    image.u() + (sw - sourceWidth) / 2,
                    image.v() + (sh - sourceHeight) / 2,
                    sourceWidth,
                    sourceHeight);
        }
        // For the fitting modes, bounds 100x50 with a 64x64 source give scale 0.78125, so a 50x50
        // image is drawn 25 px in from the left. An ORIGINAL image larger than its bounds gets a
        // negative offset and is cut by the image scissor.
        double scale = image.scale() == UiNodePayload.ImageScale.ORIGINAL
                ? 1.0D
                : Math.min((double) bounds.width() / sw, (double) bounds.height() / sh);
        int width = Math.max(1, (int) Math.round(sw * scale));
        int height = Math.max(1, (int) Math.round(sh * scale));
        return new ImageBlit(
                bounds.x() + (bounds.width() - width) / 2,
                bounds.y() + (bounds.height() - height) / 2,
                width,
                height,
                image.u(),
                image.v(),
                sw,
                sh);
    }

    /**
     * Maps the whole icon texture, treated as an icon.size() square, onto the bounds, scaling it
     * to fit.
     */
    private void drawIcon(GuiGraphics g, UiNode node, UiRect b) {
        UiNodePayload.Icon icon = node.payload(UiNodePayload.Icon.class);
        g.blit(
                icon.resource(),
                b.x(),
                b.y(),
                0.0F,
                0.0F,
                b.width(),
                b.height(),
                icon.size(),
                icon.size());
    }

    private void drawThemeIcon(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        UiNodePayload.ThemeIcon icon = node.payload(UiNodePayload.ThemeIcon.class);
        // If the theme has no icon under this name, nothing is drawn.
        theme.resources()
                .icon(icon.name())
                .ifPresent(resource -> g.blit(
                        resource,
                        b.x(),
                        b.y(),
                        0.0F,
                        0.0F,
                        b.width(),
                        b.height(),
                        icon.size(),
                        icon.size()));
    }

    private void drawItem(GuiGraphics g, UiNode node, UiRect b, UiTheme theme) {
        UiNodePayload.Item data = node.payload(UiNodePayload.Item.class);
        // Decorative slots draw their own background and outline, since no vanilla slot sits
        // behind them.
        if (data.decorativeSlot()) {
            drawSurface(g, b, theme.components().controlSurface(), theme.metrics().cornerRadius());
            g.renderOutline(b.x(), b.y(), b.width(), b.height(), theme.palette().border());
        }
        ItemStack stack = data.stack();
        // Items render at 16x16, centred in the bounds. The zero floor pins the item to the
        // top-left when the bounds are smaller than 16.
        int x = b.x() + Math.max(0, (b.width() - 16) / 2);
        int y = b.y() + Math.max(0, (b.height() - 16) / 2);
        g.renderItem(stack, x, y);
        g.renderItemDecorations(Minecraft.getInstance().font, stack, x, y);
    }

    private void drawFormField(GuiGraphics g, UiNode node, UiRect b, UiLayoutResult layout, UiTheme theme) {
        UiNodePayload.FormField data = node.payload(UiNodePayload.FormField.class);
        // The first child is taken as the input control, and its bounds anchor the help text.
        // getFirst throws if the field has no children.
        UiRect control = layout.bounds(node.children().getFirst());
        Font font = Minecraft.getInstance().font;
        // The label is copied before appending the required marker, so the spec's own component is
        // left unchanged.
        Component label = data.spec().required()
                ? data.spec().label().copy().append(" *")
                : data.spec().label();
        g.drawString(
                font,
                label,
                b.x(),
                b.y(),
                theme.palette().primaryText(),
                theme.drawsTextShadow(theme.palette().primaryText()));
        // A non-blank error takes the place of the help text and switches the colour to danger.
        // When both are blank, nothing is drawn below the control.
        Component support = !data.spec().error().getString().isBlank()
                ? data.spec().error()
                : data.spec().help();
        if (!support.getString().isBlank()) {
            int color = !data.spec().error().getString().isBlank()
                    ? theme.palette().danger()
                    : theme.palette().secondaryText();
            // The support text is fitted from the control's left edge to the field's right edge
            // and placed spacingXs below the control.
            FormattedCharSequence fitted = fitComponent(
                    font, support, Math.max(0, b.right() - control.x()));
            g.drawString(
                    font,
                    fitted,
                    control.x(),
                    control.bottom() + theme.metrics().spacingXs(),
                    color,
                    theme.drawsTextShadow(color));
        }
    }

    /**
     * Scrollbars are 3 px strips inside the content viewport's right and bottom edges. Virtual
     * list, grid and data table nodes have no Scroll payload, so a default one is built for them.
     */
    private void drawScrollbars(GuiGraphics g, UiNode node, UiRect b, UiLayoutResult layout, UiTheme theme) {
        UiNodePayload.Scroll data = node.type() == UiNodeType.SCROLL
                ? node.payload(UiNodePayload.Scroll.class)
                : new UiNodePayload.Scroll(false, true);
        if (data.scrollbarPolicy() == UiScrollbarPolicy.HIDDEN) {
            return;
        }
        UiStateTokens tokens = theme.component(UiComponentKind.SCROLLBAR);
        // Scrollbars belong to the readable content viewport, not the semantic
        // container's inset. Use the frozen layout geometry instead of
        // recomputing either axis during rendering.
        b = layout.contentBounds(node);
        UiMeasuredSize content = layout.contentSize(node);
        UiScrollPosition position =
                layout.scrollPosition(node);
        int thickness = 3;
        // ALWAYS shows the bar even without overflow. Otherwise, the bar appears only when the
        // content is taller than the viewport.
        if (data.vertical()
                && (data.scrollbarPolicy() == UiScrollbarPolicy.ALWAYS
                        || content.height() > b.height())) {
            int track = Math.max(1, b.height());
            // Thumb length is viewport squared over content, at least 8 and at most the track. A
            // viewport of 100 over content of 400 gives 25; scrolled to 150 of a maximum 300, the
            // thumb starts round(75 * 150 / 300) = 38 px down.
            int thumb = Math.max(8, (int) Math.round(
                    (double) b.height() * b.height() / Math.max(1, content.height())));
            thumb = Math.min(track, thumb);
            // Clamping the scroll range to at least 1 avoids dividing by zero when ALWAYS shows a
            // bar with no overflow.
            int maximum = Math.max(1, content.height() - b.height());
            int offset = (int) Math.round(position.y());
            int y = b.y()
                    + (int) Math.round(
                    (double) (track - thumb) * offset / maximum);
            g.fill(
                    b.right() - thickness,
                    b.y(),
                    b.right(),
                    b.bottom(),
                    theme.components().progressTrack());
            drawSurface(g, new UiRect(b.right() - thickness, y, thickness, thumb), tokens.normal(), 1);
        }
        // Mirrors the vertical logic along the x axis, using the bottom edge strip.
        if (data.horizontal()
                && (data.scrollbarPolicy() == UiScrollbarPolicy.ALWAYS
                        || content.width() > b.width())) {
            int track = Math.max(1, b.width());
            int thumb = Math.max(8, (int) Math.round(
                    (double) b.width() * b.width() / Math.max(1, content.width())));
            thumb = Math.min(track, thumb);
            int maximum = Math.max(1, content.width() - b.width());
            int offset = (int) Math.round(position.x());
            int x = b.x()
                    + (int) Math.round(
                    (double) (track - thumb) * offset / maximum);
            g.fill(
                    b.x(),
                    b.bottom() - thickness,
                    b.right(),
                    b.bottom(),
                    theme.components().progressTrack());
            drawSurface(g, new UiRect(x, b.bottom() - thickness, thumb, thickness), tokens.normal(), 1);
        }
    }

    /**
     * Returns the last match in depth-first order, so a child or later sibling wins over its
     * parent or an earlier sibling. A node whose clip misses the point prunes its subtree.
     * Interactive nodes never match, though their children are still searched.
     */
    private UiNode findTooltip(
            UiNode node, UiLayoutResult layout, int x, int y, UiNode found) {
        if (!node.modifier().visible()
                || !layout.allBounds().containsKey(node)
                || !layout.clip(node).contains(x, y)) {
            return found;
        }
        UiNode next = !node.interactive() && !node.modifier().tooltip().isEmpty() ? node : found;
        for (UiNode child : node.children()) {
            next = findTooltip(child, layout, x, y, next);
        }
        return next;
    }

    /**
     * Same traversal as findTooltip, but any hovered ITEM or ITEM_SLOT node matches, whether
     * interactive or not.
     */
    private UiNode findItemTooltip(
            UiNode node, UiLayoutResult layout, int x, int y, UiNode found) {
        if (!node.modifier().visible()
                || !layout.allBounds().containsKey(node)
                || !layout.clip(node).contains(x, y)) {
            return found;
        }
        UiNode next = node.type() == UiNodeType.ITEM || node.type() == UiNodeType.ITEM_SLOT
                ? node : found;
        for (UiNode child : node.children()) {
            next = findItemTooltip(child, layout, x, y, next);
        }
        return next;
    }

    static List<Component> itemTooltipLines(UiNodePayload.Item item, List<Component> vanilla) {
        return itemTooltipLines(item.tooltipPolicy(), item.tooltip(), vanilla);
    }

    /**
     * REPLACE drops vanilla's lines and VANILLA drops the custom ones. Any other policy gives
     * vanilla's lines followed by the custom lines. Vanilla lines are copied, and the result is an
     * unmodifiable list.
     */
    static List<Component> itemTooltipLines(
            UiItemTooltipPolicy policy,
            UiTooltip tooltip,
            List<Component> vanilla) {
        List<Component> result = new ArrayList<>();
        if (policy != UiItemTooltipPolicy.REPLACE) {
            for (Component line : vanilla) {
                result.add(line.copy());
            }
        }
        if (policy != UiItemTooltipPolicy.VANILLA) {
            result.addAll(tooltip.lines());
        }
        return List.copyOf(result);
    }

    /**
     * Approximates a rounded rectangle with fills. The radius is clamped to half the shorter side,
     * so a 10x4 box with radius 6 uses radius 2.
     */
    static void drawSurface(GuiGraphics g, UiRect b, int color, int radius) {
        if (b.width() <= 0 || b.height() <= 0) {
            return;
        }
        int r = Math.min(Math.max(0, radius), Math.min(b.width(), b.height()) / 2);
        if (r == 0) {
            g.fill(b.x(), b.y(), b.right(), b.bottom(), color);
            return;
        }
        // Two overlapping cross bands cover everything except the four corner squares, which the
        // row loop fills next.
        g.fill(b.x() + r, b.y(), b.right() - r, b.bottom(), color);
        g.fill(b.x(), b.y() + r, b.right(), b.bottom() - r, color);
        for (int dy = 0; dy < r; dy++) {
            // Each top and bottom row is inset by how far the circle sits from the side at that
            // row. For r = 3, rows 0, 1 and 2 get insets 3, 1 and 1.
            int inset = (int) Math.ceil(r - Math.sqrt(Math.max(0, r * r - (r - dy) * (r - dy))));
            g.fill(b.x() + inset, b.y() + dy, b.right() - inset, b.y() + dy + 1, color);
            g.fill(
                    b.x() + inset,
                    b.bottom() - dy - 1,
                    b.right() - inset,
                    b.bottom() - dy,
                    color);
        }
    }

    /**
     * Replaces the top byte with the given alpha; for example, 0xFF3366AA with alpha 85 becomes
     * 0x553366AA.
     */
    private static int withAlpha(int color, int alpha) {
        return alpha << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise, it cuts the text to the width left after
     * the ellipsis and appends the ellipsis. The result is empty when the width is non-positive,
     * the text is empty, or even the ellipsis does not fit.
     */
    static String fitText(Font font, String text, int width) {
        if (width <= 0 || text.isEmpty()) {
            return "";
        }
        if (font.width(text) <= width) {
            return text;
        }
        String e = "\u2026";
        int available = width - font.width(e);
        return available <= 0 ? "" : font.plainSubstrByWidth(text, available) + e;
    }

    /**
     * Component version of fitText. The ellipsis takes the component's own style, substrByWidth
     * keeps the formatting of the kept head, and the result is returned in visual order for
     * display.
     */
    static FormattedCharSequence fitComponent(Font font, Component text, int width) {
        if (width <= 0) {
            return FormattedCharSequence.EMPTY;
        }
        if (font.width(text) <= width) {
            return text.getVisualOrderText();
        }
        Component ellipsis = Component.literal("\u2026").withStyle(text.getStyle());
        int available = width - font.width(ellipsis);
        if (available <= 0) {
            return FormattedCharSequence.EMPTY;
        }
        FormattedText head = font.substrByWidth(text, available);
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, ellipsis));
    }

    /**
     * Unlike fitComponent, this always cuts and appends an ellipsis, even if the line would fit.
     * The caller uses it only for the last drawn line of truncated wrapped text. The style is
     * passed in because a split FormattedText line has no single style of its own.
     */
    static FormattedCharSequence ellipsisFit(
            Font font, FormattedText line, int width, Style style) {
        if (width <= 0) {
            return FormattedCharSequence.EMPTY;
        }
        Component ellipsis = Component.literal("\u2026").withStyle(style);
        int available = width - font.width(ellipsis);
        if (available <= 0) {
            return FormattedCharSequence.EMPTY;
        }
        FormattedText head = font.substrByWidth(line, available);
        return Language.getInstance().getVisualOrder(FormattedText.composite(head, ellipsis));
    }

    /**
     * Destination rectangle in screen pixels plus the source region (u, v and size) in texture
     * pixels, as consumed by drawImage.
     */
    record ImageBlit(
            int x, int y, int width, int height, int u, int v, int sourceWidth, int sourceHeight) {}

    /** Adapted vanilla panel resources are paired to their elevation policy. */
    record PanelStyle(int surface, int shadowSize, Optional<ResourceLocation> sprite) {}

    /**
     * FULL draws every node, BEFORE only nodes reached before the first MENU_CANVAS in a walk, and
     * AFTER only nodes reached after it.
     */
    private enum CanvasPhase {
        FULL,
        BEFORE,
        AFTER
    }

    /**
     * Mutable state shared by one walk's recursion. seen starts false and flips once at the first
     * MENU_CANVAS; each entry point creates a new instance so passes never share it.
     */
    private static final class CanvasState {
        private boolean seen;
    }
}
