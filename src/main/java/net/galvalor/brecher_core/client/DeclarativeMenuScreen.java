/*
 * Bridges a declarative UI tree onto a container menu screen. The constructor wraps the menu spec
 * in a screen spec and a UiScreenHost, which holds the tree, layout, widget state and modal stack.
 * Each rebuild turns the interactive nodes of the base tree and of every open modal into vanilla
 * widgets kept in Binding records, and only the topmost layer takes input. captureState copies
 * widget focus and text back into host state so the next rebuild can restore them. Ticks advance
 * the host and rebuild when its layout revision or the revealed focus changes. Rendering draws the
 * base tree around the vanilla slots, then popups, modal layers and tooltips on rising z bands,
 * while mouse and key events go to popups, scrollbars, custom widget lifecycles and top-layer
 * bindings before the container screen's own handling.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;
import net.galvalor.brecher_core.ui.UiTone;
import net.galvalor.brecher_core.ui.custom.CustomWidgetLifecycle;
import net.galvalor.brecher_core.ui.layout.UiLayoutEngine;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.screen.UiMenuCanvasValidator;
import net.galvalor.brecher_core.ui.screen.UiMenuContext;
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiMenuSlotStyle;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiSlotRole;
import net.galvalor.brecher_core.ui.state.UiReconciler;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import net.galvalor.brecher_core.ui.theme.UiComponentKind;
import org.lwjgl.glfw.GLFW;

public final class DeclarativeMenuScreen<M extends AbstractContainerMenu>
        extends AbstractContainerScreen<M> {

    /**
     * Supplied at construction; its layout, chrome, window and input hooks are read again on every
     * frame, rebuild and event rather than copied.
     */
    private final UiMenuScreenSpec<M> menuSpec;
    private final UiScreenHost host;
    private final MinecraftUiRenderer renderer = new MinecraftUiRenderer();
    /**
     * Bindings in build order: layer by layer, depth-first within each tree. Tab cycling, popup
     * lookup and shortcut dispatch all walk this order.
     */
    private final List<Binding> bindings = new ArrayList<>();
    /**
     * Keyed by node identity, so a lookup matches only the exact node instance from the current
     * tree; nodes from a replaced tree find no binding.
     */
    private final Map<UiNode, Binding> byNode = new IdentityHashMap<>();
    /**
     * One custom-widget lifecycle per layer index: index 0 is the base tree and index i is modal
     * i. ensureRuntimes keeps the count equal to layers().
     */
    private final List<LayerRuntime> runtimes = new ArrayList<>();
    /**
     * Records every interactive or custom node with its layer; click and scroll routing read it
     * through frontToBack().
     */
    private final UiInputOrder inputOrder = new UiInputOrder();
    /**
     * Wrapper around the GuiGraphics of the latest background pass. It stays null until the first
     * frame, and every custom-lifecycle call is skipped while it is null.
     */
    private MinecraftUiGraphics lastGraphics;
    /**
     * Incremented after each full render and passed to custom widgets as their frame number.
     */
    private long frame;
    /**
     * Host layout revision recorded at the last rebuild; containerTick rebuilds whenever the host
     * reports a different one.
     */
    private long boundRevision = -1;
    /**
     * The top layer at the last rebuild. Widgets below it were built unfocused, so only this
     * layer's focus is captured.
     */
    private int boundTop = -1;
    /**
     * Makes dispose run only once, whether it is reached through removed() or
     * abandonSuspendedChild().
     */
    private boolean disposed;
    /**
     * Set by suspendForChild. While it is set, removed() leaves the host and lifecycles alive, and
     * the next init() resumes the host.
     */
    private boolean suspendedForChild;
    /**
     * Key of the focused widget that was last scrolled into view, so the host is only asked to
     * reveal focus when focus moves to another key.
     */
    private UiKey lastRevealedFocus;
    /**
     * Scroll node whose scrollbar thumb is held with the left button. The pointer coordinate,
     * scroll offset and axis captured at the press follow.
     */
    private UiNode draggingScroll;
    private double dragStartPointer;
    private double dragStartOffset;
    private boolean dragVertical;

    /**
     * Checks the menu's slots against the layout first, so a mismatched spec fails before any host
     * state is built.
     */
    public DeclarativeMenuScreen(UiMenuScreenSpec<M> spec) {
        super(spec.menu(), spec.inventory(), spec.title());
        this.menuSpec = spec;
        spec.layout().validateSlots(spec.menu().slots);
        // The tree builder receives a UiMenuContext that pairs the host's controller with the
        // menu, inventory and slot layout; the lifecycle hooks pass through unchanged.
        UiScreenSpec bridge = UiScreenSpec
                .builder(spec.title(), controller -> spec.treeBuilder().build(new UiMenuContext<>(
                        spec.menu(), spec.inventory(), spec.layout(), controller)))
                .theme(spec.theme())
                .window(spec.window())
                .onTick(spec.onTick())
                .onOpen(spec.onOpen())
                .onSuspend(spec.onSuspend())
                .onResume(spec.onResume())
                .onClose(spec.onClose())
                .onDispose(spec.onDispose())
                .build();
        var minecraft = Minecraft.getInstance();
        // The host measures text with the client font, takes time from System.nanoTime and sends
        // narration to the client's narrator.
        this.host = new UiScreenHost(bridge, new UiLayoutEngine(), new UiReconciler(),
                new MinecraftFontMetrics(minecraft.font), System::nanoTime,
                MinecraftUiNarrationSink.forMinecraft(minecraft));
    }

    /**
     * Runs when the screen opens and again whenever the window is resized.
     */
    @Override
    protected void init() {
        // super.init centres leftPos and topPos from the current image size; positionCanvas later
        // overwrites both values from the layout.
        super.init();
        // Returning from a child screen: the host is resumed before it is resized, so layout and
        // lifecycle hooks see an active host.
        if (suspendedForChild) {
            suspendedForChild = false;
            host.resume();
        }
        // The host is resized first because positionCanvas reads layout bounds and rebuildBindings
        // reads the layout result.
        resizeHost();
        positionCanvas();
        rebuildBindings(false);
    }

    @Override
    protected void containerTick() {
        // Widget values are captured before flushing, so pending changes are applied on top of
        // what the user has just typed or focused.
        host.tick();
        captureState();
        if (host.flushPendingChanges(this::captureState)) {
            positionCanvas();
            rebuildBindings(false);
        } else if (boundRevision != host.layoutRevision() || ensureNewFocusVisible()) {
            positionCanvas();
            rebuildBindings(false);
        }
        // Runs every tick so custom-widget lifecycles follow focus changes made by the vanilla
        // widgets, such as tab cycling.
        syncCustomFocus();
        if (host.closeRequested()) {
            onClose();
        }
    }

    /**
     * Gives the host the screen minus the theme's screen padding, with each side clamped at zero.
     * Example: a 320-wide screen with 8 px left and right padding gives x 8 and width 304.
     */
    private void resizeHost() {
        var padding = host.theme().metrics().screenPadding();
        host.resize(new UiRect(padding.left(), padding.top(),
                Math.max(0, width - padding.horizontal()), Math.max(0, height - padding.vertical())));
    }

    /**
     * Sets the vanilla container origin and size so that slots and labels line up with the menu
     * canvas.
     */
    private void positionCanvas() {
        var canvas = UiMenuCanvasValidator.optionalCanvas(host.tree(), menuSpec.layout());
        if (canvas.isPresent()) {
            UiNode node = canvas.get();
            UiRect b = host.layout().bounds(node);
            // The image size comes from the canvas payload, not from its laid-out bounds; only the
            // origin follows the layout.
            var size = node.payload(UiNodePayload.MenuCanvas.class);
            this.leftPos = b.x();
            this.topPos = b.y();
            this.imageWidth = size.width();
            this.imageHeight = size.height();
            return;
        }
        // Without a canvas node the menu is centred inside the window bounds.
        UiRect window = host.windowBounds();
        this.imageWidth = menuSpec.layout().canvasWidth();
        this.imageHeight = menuSpec.layout().canvasHeight();
        // Integer division floors the offset. Example: window x 10, width 300 and canvas width 176
        // give leftPos 10 + 62 = 72.
        this.leftPos = window.x() + (window.width() - imageWidth) / 2;
        this.topPos = window.y() + (window.height() - imageHeight) / 2;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A fresh wrapper each frame; custom lifecycle updates and events use this latest
        // instance.
        lastGraphics = new MinecraftUiGraphics(graphics);
        // Called here because runtime updates are skipped until lastGraphics exists, which it does
        // only from this point on.
        ensureRuntimes();
        // Draws the part of the base tree that belongs behind the menu canvas. Bound widgets
        // inside it render through renderBound as layer 0.
        renderer.renderBeforeMenuCanvas(graphics, host.tree(), host.layout(), host.theme(),
                mouseX, mouseY, menuSpec.window().rootSurface(),
                (node, phase) -> renderBound(graphics, node, phase, 0, mouseX, mouseY, partialTick));
        // Slot frames are drawn after the tree, so they sit on top of the canvas background.
        drawSlotChrome(graphics);
    }

    /**
     * Draws an 18 px frame one pixel up and left of each visible slot's 16 px item area, clipped
     * to the menu canvas.
     */
    private void drawSlotChrome(GuiGraphics graphics) {
        var chrome = menuSpec.chrome();
        if (chrome.slotStyle() == UiMenuSlotStyle.NONE) {
            return;
        }
        UiRect clip = menuCanvasClip();
        // An empty canvas clip would show nothing, so drawing and the scissor are skipped
        // entirely.
        if (clip.width() <= 0 || clip.height() <= 0) {
            return;
        }
        graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        try {
            var tokens = host.theme().component(UiComponentKind.MENU_SLOT);
            for (int i = 0; i < menu.slots.size(); i++) {
                var slot = menu.slots.get(i);
                var role = slotRole(i);
                // Inactive and HIDDEN slots get no frame, which matches the test renderSlot uses.
                if (!shouldRenderSlot(role, slot.isActive())) {
                    continue;
                }
                // Example: slot (8, 18) with leftPos 100 and topPos 50 gives a frame from (107,
                // 67) to (125, 85).
                int x = leftPos + slot.x - 1;
                int y = topPos + slot.y - 1;
                if (chrome.slotStyle() == UiMenuSlotStyle.RESOURCE) {
                    // RESOURCE style requires a configured sprite; orElseThrow fails the frame
                    // when none is set.
                    graphics.blitSprite(chrome.slotSprite().orElseThrow(), x, y, 18, 18);
                    continue;
                }
                // Border colour: DISABLED uses the disabled token, OUTPUT uses the focused-border
                // token, and every other role uses the palette border.
                int border = role == UiSlotRole.DISABLED
                        ? tokens.disabled()
                        : role == UiSlotRole.OUTPUT
                        ? tokens.focusedBorder() : host.theme().palette().border();
                int fill = role == UiSlotRole.DISABLED
                        ? tokens.disabled()
                        : tokens.normal();
                // Outer 18 px square in the border colour, then a 16 px fill inset by one pixel.
                graphics.fill(x, y, x + 18, y + 18, border);
                graphics.fill(x + 1, y + 1, x + 17, y + 17, fill);
                // A one-pixel shadow line along the inner top edge and another along the inner
                // left edge, starting two pixels in.
                graphics.fill(x + 2, y + 2, x + 17, y + 3,
                        host.theme().components().shadowColor());
                graphics.fill(x + 2, y + 2, x + 3, y + 17,
                        host.theme().components().shadowColor());
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * A chrome role other than NORMAL overrides the layout's role for the same slot index.
     */
    private UiSlotRole slotRole(int index) {
        var chromeRole = menuSpec.chrome().role(index);
        return chromeRole != UiSlotRole.NORMAL ? chromeRole : menuSpec.layout().role(index);
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        // Hidden or inactive slots draw neither their item nor their highlight.
        if (!shouldRenderSlot(slotRole(slot.index), slot.isActive())) {
            return;
        }
        UiRect clip = menuCanvasClip();
        if (clip.width() <= 0 || clip.height() <= 0) {
            return;
        }
        // Items in slots that the layout has scrolled or clipped out of the canvas are cut at the
        // canvas edge.
        graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        try {
            super.renderSlot(graphics, slot);
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Package-visible static helper shared by slot chrome and item rendering: a slot shows only
     * when it is active and its role is not HIDDEN.
     */
    static boolean shouldRenderSlot(UiSlotRole role, boolean active) {
        return active && role != UiSlotRole.HIDDEN;
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        UiRect clip = menuCanvasClip();
        if (clip.width() <= 0 || clip.height() <= 0) {
            return;
        }
        // The title and inventory label are cut at the canvas clip like the slots.
        graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
        try {
            var chrome = menuSpec.chrome();
            if (chrome.title()) {
                graphics.drawString(font, title, chrome.titleX(), chrome.titleY(),
                        host.theme().palette().primaryText(), false);
            }
            if (chrome.inventoryLabel()) {
                // The inventory label is measured up from the canvas bottom and clamped at 0.
                // Example: imageHeight 166 and offset 94 place it at y 72.
                graphics.drawString(font, playerInventoryTitle, chrome.inventoryX(),
                        Math.max(0, imageHeight - chrome.inventoryBottomOffset()),
                        host.theme().palette().secondaryText(), false);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Vanilla slot hover tests pass only while the pointer is also inside the canvas clip, so
     * slots clipped out of view cannot be hovered or clicked.
     */
    @Override
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        return menuCanvasClip().contains(mouseX, mouseY)
                && super.isHovering(x, y, width, height, mouseX, mouseY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With a scrim, the vanilla background is replaced by a full-screen fill in the window's
        // scrim colour, falling back to the theme palette, and then the canvas background.
        if (menuSpec.window().scrim()) {
            graphics.fill(0, 0, width, height, menuSpec.window().scrimColor()
                    .orElse(host.theme().palette().scrim()));
            renderBg(graphics, partialTick, mouseX, mouseY);
        } else {
            super.renderBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla pass draws the background, slots, carried item and labels; everything
        // afterwards is drawn on higher z bands.
        super.render(graphics, mouseX, mouseY, partialTick);
        // z 200 holds the tree content drawn after the canvas plus the HUD overlay; z 300 holds
        // the base layer's open popups.
        renderAtZ(graphics, 200, () -> {
            renderer.renderAfterMenuCanvas(graphics, host.tree(), host.layout(), host.theme(), mouseX,
                    mouseY, (node, phase) ->
                            renderBound(graphics, node, phase, 0, mouseX, mouseY, partialTick));
            MinecraftHudRenderer.renderOverScreen(graphics, partialTick);
        });
        renderAtZ(graphics, 300, () -> renderOpenPopups(graphics, 0, mouseX, mouseY));
        // Each modal layer is drawn on its own z band above the base screen.
        var modals = host.modalLayers();
        for (int i = 0; i < modals.size(); i++) {
            UiScreenHost.UiModalLayer modal = modals.get(i);
            int layer = i + 1;
            // Modal i is bound as layer i + 1 and drawn at z 400 + 200·i. Two modals use z 400 and
            // 600, and tooltips then go to z 800.
            int z = 400 + i * 200;
            renderAtZ(graphics, z, () -> {
                // A modal's own scrim covers everything beneath it, including the base screen and
                // any lower modals.
                if (modal.spec().window().scrim()) {
                    graphics.fill(0, 0, width, height, modal.spec().window().scrimColor()
                            .orElse(host.theme().palette().scrim()));
                }
                renderer.render(graphics, modal.tree(), modal.layout(), host.theme(), mouseX, mouseY,
                        modal.spec().window().rootSurface(),
                        (node, phase) ->
                                renderBound(graphics, node, phase, layer, mouseX, mouseY, partialTick));
                renderOpenPopups(graphics, layer, mouseX, mouseY);
            });
        }
        // Tooltips sit one band above the last modal. Slot and base-tree tooltips show only when
        // no modal is open; otherwise only the top modal's tree supplies one.
        int tooltipZ = 400 + modals.size() * 200;
        renderAtZ(graphics, tooltipZ, () -> {
            if (modals.isEmpty()) {
                renderTooltip(graphics, mouseX, mouseY);
                renderer.renderTooltip(graphics, host.tree(), host.layout(), mouseX, mouseY);
            } else {
                UiScreenHost.UiModalLayer top = modals.getLast();
                renderer.renderTooltip(graphics, top.tree(), top.layout(), mouseX, mouseY);
            }
        });
        frame++;
    }

    /**
     * The pose push and pop are in a finally block, so an exception in the action cannot leave the
     * pose stack unbalanced.
     */
    private static void renderAtZ(GuiGraphics graphics, int z, Runnable action) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, z);
        try {
            action.run();
        } finally {
            graphics.pose().popPose();
        }
    }

    /**
     * Callback from the tree renderer for each node it reaches; it draws the node's bound widget
     * or custom widget in the given phase.
     */
    private void renderBound(GuiGraphics graphics, UiNode node, MinecraftUiRenderer.LayerPhase phase,
            int layer, int mouseX, int mouseY, float partialTick) {
        if (node.type() == UiNodeType.CUSTOM_WIDGET) {
            // Custom widgets are drawn by their layer's lifecycle, and only when
            // shouldRenderCustomWidgetLayer allows this layer at the current modal depth.
            if (MinecraftUiRenderer.shouldRenderCustomWidgetLayer(layer, host.modalDepth())) {
                runtimes.get(layer).lifecycle.render(node.requiredKey(),
                        phase == MinecraftUiRenderer.LayerPhase.BEFORE_CHILDREN
                                ? CustomWidgetLifecycle.RenderPhase.BEFORE_CHILDREN
                                : CustomWidgetLifecycle.RenderPhase.AFTER_CHILDREN,
                        lastGraphics, frame, partialTick, mouseX, mouseY);
            }
            return;
        }
        Binding binding = byNode.get(node);
        // Nodes with no binding (non-interactive, or from another tree instance) are left to the
        // tree renderer.
        if (binding == null) {
            return;
        }
        // Each widget is clipped to its layout clip, so widgets inside scroll areas are cut at the
        // viewport.
        graphics.enableScissor(binding.clip.x(), binding.clip.y(),
                binding.clip.right(), binding.clip.bottom());
        binding.widget.render(graphics, mouseX, mouseY, partialTick);
        if (node.type() == UiNodeType.ICON_BUTTON) {
            var button = node.payload(UiNodePayload.Button.class);
            // Icon side is 16, limited by the widget size minus a 2 px margin on each side.
            // Example: a 20×14 button gets a 10 px icon drawn at x + 5, y + 2.
            int iconSize = Math.min(16, Math.min(binding.widget.getWidth() - 4,
                    binding.widget.getHeight() - 4));
            graphics.blit(button.icon(),
                    binding.widget.getX() + (binding.widget.getWidth() - iconSize) / 2,
                    binding.widget.getY() + (binding.widget.getHeight() - iconSize) / 2,
                    0.0F, 0.0F, iconSize, iconSize, iconSize, iconSize);
        }
        graphics.disableScissor();
    }

    /**
     * Replaces every widget with fresh ones built from the current trees; pass true to capture
     * live widget values first.
     */
    private void rebuildBindings(boolean capture) {
        if (capture) {
            captureState();
        }
        // Focus is dropped before clearWidgets so the screen holds no reference to a removed
        // widget.
        setFocused(null);
        clearWidgets();
        bindings.clear();
        byNode.clear();
        inputOrder.clear();
        List<Layer> layers = layers();
        // The top layer is the last modal, or the base tree when no modal is open; its index also
        // equals layers().size() − 1 for the event routers.
        int top = layers.size() - 1;
        boundTop = top;
        int order = 0;
        // Only the topmost layer receives input.
        for (int i = 0; i < layers.size(); i++) {
            // The tab-order counter carries across layers, so implicit groups keep increasing from
            // one layer to the next.
            order = buildWidgets(layers.get(i).tree, layers.get(i).layout, i,
                    i == top, order);
        }
        // Lifecycles are updated after widgets exist, then initial focus is chosen, and duplicate
        // shortcuts fail the rebuild with an exception.
        ensureRuntimes();
        for (int i = 0; i < layers.size(); i++) {
            runtimes.get(i).update(layers.get(i), lastGraphics);
        }
        ensureInitialFocus(top);
        validateShortcuts(top);
        boundRevision = host.layoutRevision();
    }

    /**
     * Walks one layer's tree depth-first, adding widgets and input-order entries, and returns the
     * next implicit tab-order value.
     */
    private int buildWidgets(UiNode node, UiLayoutResult layout, int layer, boolean inputEnabled,
            int order) {
        // A hidden or un-laid-out node skips its whole subtree, children included.
        if (!node.modifier().visible() || !layout.allBounds().containsKey(node)) {
            return order;
        }
        if (node.type().interactive() || node.type() == UiNodeType.CUSTOM_WIDGET) {
            inputOrder.add(node, layer);
        }
        if (node.interactive()) {
            UiRect b = layout.bounds(node);
            UiWidgetState state = host.requiredState(node.requiredKey());
            AbstractWidget widget = createWidget(node, state, b, layout);
            // Widgets on lower layers are built inactive, so modal content blocks input to what
            // lies underneath.
            widget.active = node.modifier().enabled() && inputEnabled;
            var tooltip = node.modifier().tooltip();
            if (MinecraftUiRenderer.shouldAttachWidgetTooltip(inputEnabled, !tooltip.isEmpty())) {
                widget.setTooltip(Tooltip.create(tooltip.joined()));
            }
            // Restores focus from state only on the input layer; lower layers are built unfocused.
            widget.setFocused(inputEnabled && state.focused());
            OptionalInt explicitOrder = node.modifier().tabOrder();
            // Only nodes without an explicit tab order consume the counter. Example: three nodes
            // where the second declares 5 get groups 0, 5, 1.
            widget.setTabOrderGroup(explicitOrder.isPresent() ? explicitOrder.getAsInt() : order++);
            addWidget(widget);
            Binding binding = new Binding(node, node.requiredKey(), widget, layout.clip(node), layer);
            bindings.add(binding);
            byNode.put(node, binding);
        }
        for (UiNode child : node.children()) {
            order = buildWidgets(child, layout, layer, inputEnabled, order);
        }
        return order;
    }

    /**
     * Maps a node type to its vanilla or themed widget. Width and height are floored at 1 so a
     * collapsed node still yields a valid widget.
     */
    private AbstractWidget createWidget(UiNode node, UiWidgetState state, UiRect b, UiLayoutResult layout) {
        int w = Math.max(1, b.width());
        int h = Math.max(1, b.height());
        Component narration = node.modifier().narration();
        return switch (node.type()) {
            case BUTTON, ICON_BUTTON -> {
                var p = node.payload(UiNodePayload.Button.class);
                yield new ThemedButton(b.x(), b.y(), w, h, p.label(),
                        ignored -> NumericFieldWidget.beforeAction(getFocused(), p.action()),
                        host.theme(), node.modifier().tone(), narration, p.overflow(), p.maxLines(),
                        node.modifier().textAlignment(), node.modifier().textScale(),
                        node.modifier().textPadding(), node.modifier().textOffsetX(),
                        node.modifier().textOffsetY());
            }
            case ACTION_SURFACE -> new ThemedButton(b.x(), b.y(), w, h, Component.empty(),
                    ignored -> NumericFieldWidget.beforeAction(getFocused(),
                            node.payload(UiNodePayload.ActionSurface.class).action()), host.theme(),
                    node.modifier().tone(), narration);
            case SELECTABLE_CARD -> {
                var p = node.payload(UiNodePayload.SelectableCard.class);
                // Toggles the stored state and reports the new value. The ACCENT tone is chosen at
                // build time, so it updates on the next rebuild.
                yield new ThemedButton(b.x(), b.y(), w, h, Component.empty(), ignored -> {
                            state.toggled(!state.toggled());
                            p.onChanged().accept(state.toggled());
                        }, host.theme(), state.toggled() ? UiTone.ACCENT : node.modifier().tone(),
                        narration);
            }
            case CHECKBOX, TOGGLE -> {
                var p = node.payload(UiNodePayload.Toggle.class);
                // The click handler needs the button itself to refresh its label.
                ThemedButton[] self = new ThemedButton[1];
                self[0] = new ThemedButton(b.x(), b.y(), w, h, toggleLabel(p, state.toggled()),
                        ignored -> {
                            state.toggled(!state.toggled());
                            p.onChanged().accept(state.toggled());
                            // The label is refreshed in place, so the button shows its new state
                            // without waiting for a rebuild.
                            self[0].setMessage(toggleLabel(p, state.toggled()));
                        }, host.theme(), node.modifier().tone(), narration);
                yield self[0];
            }
            case TABS -> {
                var p = node.payload(UiNodePayload.Tabs.class);
                yield new TabStripWidget(b.x(), b.y(), w, h, p.choices(), state,
                        p.onChanged(), host.theme(), narration);
            }
            case RADIO_GROUP -> {
                var p = node.payload(UiNodePayload.RadioGroup.class);
                yield new OptionWidget(b.x(), b.y(), w, h, p.choices(), state,
                        p.onChanged(), host.theme(), false, narration, host.viewport());
            }
            case SELECT -> {
                var p = node.payload(UiNodePayload.Select.class);
                yield new OptionWidget(b.x(), b.y(), w, h, p.choices(), state,
                        p.onChanged(), host.theme(), true, narration, host.viewport());
            }
            case SLIDER -> new ThemedSlider(b.x(), b.y(), w, h, narration,
                    node.payload(UiNodePayload.Slider.class), state, host.theme());
            case TEXT_FIELD -> textField(node, state, b, w, h, narration);
            case TEXT_AREA -> textArea(node, state, b, w, h, narration);
            case NUMBER_FIELD -> new NumericFieldWidget(font, b.x(), b.y(), w, h,
                    narration.getString().isBlank() ? Component.translatableWithFallback(
                            "brecher_core.narration.number_field", "Number field") : narration,
                    host.theme(), node.payload(UiNodePayload.NumericInput.class), state);
            case KEYBIND_FIELD -> new KeybindFieldWidget(b.x(), b.y(), w, h,
                    narration.getString().isBlank() ? Component.translatableWithFallback(
                            "brecher_core.narration.keybind", "Key binding") : narration,
                    node.payload(UiNodePayload.KeybindInput.class), state, host.theme());
            case SELECTABLE_LIST -> new SelectableListWidget(node, state, layout, host.theme(),
                    b, narration);
            // Custom widgets are drawn and driven by the layer lifecycle; this is only a focus placeholder.
            case CUSTOM_WIDGET -> new AbstractWidget(b.x(), b.y(), w, h,
                    node.payload(UiNodePayload.Custom.class).widget().narration()) {
                @Override
                protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                }
                @Override
                public boolean mouseClicked(double mouseX, double mouseY, int button) {
                    return false;
                }
                @Override
                protected void updateWidgetNarration(NarrationElementOutput output) {
                    defaultButtonNarrationText(output);
                }
            };
            // Any other interactive type has no menu widget, and building the screen fails.
            default -> throw new IllegalStateException("No menu widget for " + node.type());
        };
    }

    private AbstractWidget textField(UiNode node, UiWidgetState state, UiRect b, int w, int h,
            Component narration) {
        var p = node.payload(UiNodePayload.TextInput.class);
        ThemedEditBox edit = new ThemedEditBox(font, b.x(), b.y(), w, h,
                narration.getString().isBlank() ? Component.translatableWithFallback(
                        "brecher_core.narration.text_field", "Text field") : narration, host.theme(),
                node.modifier().tone());
        // The max length is set before the value so that restored text is cut to the limit.
        edit.setHint(p.hint());
        edit.setMaxLength(p.maxLength());
        edit.setValue(state.text());
        // setValue moves the cursor, so the cursor and highlight are restored after it.
        edit.setCursorPosition(state.cursor());
        edit.setHighlightPos(state.selection());
        // The responder is attached after the value is restored, so restoring does not fire
        // onChanged.
        edit.setResponder(value -> {
            state.text(value);
            p.onChanged().accept(value);
        });
        // The submit hook is attached only when the payload defines one, and it receives the
        // field's current text.
        if (p.onSubmit() != null) {
            edit.onSubmit(() -> p.onSubmit().accept(edit.getValue()));
        }
        return edit;
    }

    private AbstractWidget textArea(UiNode node, UiWidgetState state, UiRect b, int w, int h,
            Component narration) {
        var p = node.payload(UiNodePayload.TextInput.class);
        MultiLineEditBox edit = new MultiLineEditBox(font, b.x(), b.y(), w, h, p.hint(),
                narration.getString().isBlank() ? Component.translatableWithFallback(
                        "brecher_core.narration.text_area", "Text area") : narration);
        // Only text is restored here; the cursor and scroll position of the area are not kept in
        // state.
        edit.setCharacterLimit(p.maxLength());
        edit.setValue(state.text());
        // Registered after setValue, so the initial value does not reach the change callback.
        edit.setValueListener(value -> {
            state.text(value);
            p.onChanged().accept(value);
        });
        return edit;
    }

    /**
     * Copies focus, text and selection from widgets back into their state, so a rebuild restores
     * them. Focus is copied only from the top layer at the last rebuild, so the host's restored
     * focus survives a modal closing. Bindings whose state no longer exists are skipped.
     */
    private void captureState() {
        for (Binding binding : bindings) {
            // State can be gone after the tree changed; such bindings are skipped.
            UiWidgetState state = host.state(binding.key).orElse(null);
            if (state == null) {
                continue;
            }
            if (binding.layer == boundTop) {
                state.focused(binding.widget.isFocused());
            }
            if (binding.widget instanceof EditBox edit) {
                state.text(edit.getValue());
                // The anchor comes from a helper shared with DeclarativeScreen, with the current
                // state passed in.
                state.selection(edit.getCursorPosition(), DeclarativeScreen.selectionAnchor(edit, state));
            } else if (binding.widget instanceof MultiLineEditBox edit) {
                state.text(edit.getValue());
            }
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The current focus is recorded first, so the next tick does not scroll back to reveal a
        // widget the user has just scrolled away from.
        rememberFocusedForManualScroll();
        if (routeInputScroll(x, y, horizontal, vertical)) {
            return true;
        }
        // Vanilla scrolling applies only when no modal is open, so lower layers never react.
        if (host.modalDepth() == 0 && super.mouseScrolled(x, y, horizontal, vertical)) {
            return true;
        }
        Layer top = layers().getLast();
        // Scroll containers in the top layer come next; if one scrolls, its callback moves the
        // canvas and rebuilds the widgets.
        var scroll = NestedScrollInput.handle(top.tree, top.layout, host, x, y, horizontal, vertical,
                hasShiftDown(), () -> {
                    positionCanvas();
                    rebuildBindings(false);
                });
        if (scroll.handled()) {
            return true;
        }
        // The targeted flag from the nested scroll is passed on, followed by the screen's scroll
        // hook and then wheel pagination.
        if (ScreenScrollInput.handle(menuSpec.onScroll(), host.modalDepth() > 0,
                scroll.targeted(), host.controller(), x, y, horizontal, vertical)) {
            return true;
        }
        return WheelPaginationInput.handle(menuSpec.wheelPagination(), scroll.targeted(),
                host.modalDepth() > 0, vertical, host.controller()::invalidate);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Live widget values are captured before any handler can trigger a rebuild that would
        // otherwise discard them.
        captureState();
        if (captureKeybindMouse(x, y, button)) {
            return true;
        }
        // Order matters: a capturing keybind field, then an open popup, scrollbar thumbs,
        // top-layer inputs, the modal block, vanilla slot clicks and finally mouse shortcuts.
        if (routeOpenPopupClick(x, y, button)) {
            return true;
        }
        if (beginScrollbarDrag(x, y, button)) {
            return true;
        }
        if (routeInputClick(x, y, button)) {
            return true;
        }
        // With a modal open, unhandled clicks are consumed so they never reach slots or the menu
        // beneath.
        if (host.modalDepth() > 0) {
            return true;
        }
        if (super.mouseClicked(x, y, button)) {
            return true;
        }
        return activateMouseShortcut(button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        // A held scrollbar follows the pointer only for the left button.
        if (draggingScroll != null && button == 0) {
            dragScrollbar(x, y);
            return true;
        }
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.mouseDragged(lastGraphics, x, y, button, dragX, dragY)) {
            return true;
        }
        // Drags go to the focused widget only while a left press begun in routeInputClick is
        // active.
        if (isDragging() && getFocused() != null
                && getFocused().mouseDragged(x, y, button, dragX, dragY)) {
            return true;
        }
        if (host.modalDepth() > 0) {
            return true;
        }
        return super.mouseDragged(x, y, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Any released button ends a scrollbar drag.
        if (draggingScroll != null) {
            draggingScroll = null;
            return true;
        }
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.mouseReleased(lastGraphics, x, y, button)) {
            return true;
        }
        // Ends the left-button drag started by routeInputClick and passes the release to the
        // focused widget.
        if (isDragging() && button == 0) {
            setDragging(false);
            if (getFocused() != null) {
                getFocused().mouseReleased(x, y, button);
            }
            return true;
        }
        if (host.modalDepth() > 0) {
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A keybind field that is capturing takes every key, Escape included, before anything else
        // sees it.
        if (getFocused() instanceof KeybindFieldWidget keybind && keybind.isCapturing()) {
            return keybind.keyPressed(keyCode, scanCode, modifiers);
        }
        int top = layers().size() - 1;
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.keyPressed(lastGraphics, keyCode, scanCode, modifiers)) {
            return true;
        }
        // Escape first closes an open option popup, if the focused option widget handles it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && getFocused() instanceof OptionWidget option
                && option.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The host handles Escape through its own rules; if it does not ask to close, the layers
        // may have changed, so the widgets are rebuilt.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && host.handleEscape()) {
            if (host.closeRequested()) {
                onClose();
            } else {
                rebuildBindings(false);
            }
            return true;
        }
        // While a modal is open, keys never reach the menu underneath.
        if (host.modalDepth() > 0) {
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                cycleTopLayerFocus(!hasShiftDown());
                return true;
            }
            // Only a focused widget on the top layer gets the key. Shortcuts follow, and the key
            // is consumed either way.
            for (Binding binding : bindings) {
                if (binding.layer == top && binding.widget.isFocused()
                        && binding.widget.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
            }
            activateKeyShortcut(keyCode, modifiers);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            cycleTopLayerFocus(!hasShiftDown());
            return true;
        }
        // An edit box that can take input swallows the key, so keys such as the inventory key do
        // not close the menu while the user types.
        if (getFocused() instanceof EditBox edit
                && (edit.keyPressed(keyCode, scanCode, modifiers) || edit.canConsumeInput())) {
            return true;
        }
        // A multi-line area always consumes the key.
        if (getFocused() instanceof MultiLineEditBox area) {
            area.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return activateKeyShortcut(keyCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.keyReleased(lastGraphics, keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.charTyped(lastGraphics, codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Moves focus to the next or previous active, visible widget of the top layer by tab-order
     * group; if nothing qualifies, it does nothing.
     */
    private void cycleTopLayerFocus(boolean forward) {
        int top = layers().size() - 1;
        List<Binding> candidates = bindings.stream()
                .filter(binding -> binding.layer == top && binding.widget.active
                        && binding.widget.visible)
                .toList();
        if (candidates.isEmpty()) {
            return;
        }
        int[] groups = new int[candidates.size()];
        int current = -1;
        for (int i = 0; i < candidates.size(); i++) {
            groups[i] = candidates.get(i).widget.getTabOrderGroup();
            // If several widgets report focus, the last one in binding order counts as the current
            // one.
            if (candidates.get(i).widget.isFocused()) {
                current = i;
            }
        }
        int next = nextTabIndex(groups, current, forward);
        if (next >= 0) {
            focus(candidates.get(next));
        }
    }

    /**
     * Returns the candidate index that follows focused in tab order, wrapping at the ends; with no
     * focus it returns the first (forward) or last (backward). Example: groups [2, 0, 1] with
     * focus 0 sort to [1, 2, 0]; focus sits at position 2, and forward wraps to position 0, so the
     * result is 1.
     */
    static int nextTabIndex(int[] tabOrderGroups, int focused, boolean forward) {
        int n = tabOrderGroups.length;
        if (n == 0) {
            return -1;
        }
        // Indices sorted by tab order group; the sort is stable, so ties keep declaration order.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        Arrays.sort(order, Comparator.comparingInt(i -> tabOrderGroups[i]));
        int pos = -1;
        for (int i = 0; i < n; i++) {
            if (order[i] == focused) {
                pos = i;
                break;
            }
        }
        // floorMod keeps a backward step from position 0 in range: (0 − 1) mod n gives n − 1.
        int nextPos = pos < 0 ? (forward ? 0 : n - 1) : Math.floorMod(pos + (forward ? 1 : -1), n);
        return order[nextPos];
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape is handled in keyPressed through the host, so vanilla never closes the screen on
        // it directly.
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return host.pauseScreen();
    }

    /**
     * During a child-screen suspension nothing is torn down. Otherwise dispose and the vanilla
     * removal both run even if one of them throws; the first failure is rethrown with the other
     * added as suppressed.
     */
    @Override
    public void removed() {
        if (suspendedForChild) {
            return;
        }
        Throwable failure = null;
        try {
            dispose();
        } catch (RuntimeException | Error thrown) {
            failure = merge(failure, thrown);
        }
        try {
            super.removed();
        } catch (RuntimeException | Error thrown) {
            failure = merge(failure, thrown);
        }
        rethrow(failure);
    }

    /**
     * Captures state, closes every layer lifecycle and then the host. Each step is guarded, so one
     * failure does not skip the rest.
     */
    private void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        Throwable failure = null;
        try {
            captureState();
        } catch (RuntimeException | Error thrown) {
            failure = merge(failure, thrown);
        }
        for (LayerRuntime runtime : runtimes) {
            try {
                runtime.lifecycle.close();
            } catch (RuntimeException | Error thrown) {
                failure = merge(failure, thrown);
            }
        }
        runtimes.clear();
        try {
            host.close();
        } catch (RuntimeException | Error thrown) {
            failure = merge(failure, thrown);
        }
        rethrow(failure);
    }

    /**
     * Fails if the screen is already disposed or suspended. The flag is set only after
     * host.suspend returns, so a failed suspend leaves the screen unsuspended.
     */
    void suspendForChild() {
        if (disposed || suspendedForChild) {
            throw new IllegalStateException("Menu screen cannot be suspended");
        }
        host.suspend();
        suspendedForChild = true;
    }

    /**
     * Ends a suspension whose child never comes back: everything is disposed, and if this menu is
     * still the player's open container, the server is told and the player returns to the
     * inventory menu.
     */
    void abandonSuspendedChild() {
        if (!suspendedForChild) {
            return;
        }
        suspendedForChild = false;
        dispose();
        // Close the container on the server as well if it is still the player's open menu.
        if (minecraft != null && minecraft.player != null
                && minecraft.player.containerMenu == menu) {
            minecraft.player.connection.send(new ServerboundContainerClosePacket(menu.containerId));
            super.removed();
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
        }
    }

    /**
     * A top-layer keybind field that is capturing may take a mouse button as its binding.
     */
    private boolean captureKeybindMouse(double x, double y, int button) {
        int top = layers().size() - 1;
        for (Binding binding : bindings) {
            if (binding.layer == top && binding.widget instanceof KeybindFieldWidget keybind
                    && keybind.isCapturing() && keybind.mouseClicked(x, y, button)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Inside the widget rectangle the pointer must also be inside the layout clip, which hides
     * scrolled-out parts. Outside the rectangle only an OptionWidget can accept, through its own
     * test.
     */
    private static boolean acceptsPointer(Binding binding, double x, double y) {
        boolean withinWidget = x >= binding.widget.getX() && x < binding.widget.getRight()
                && y >= binding.widget.getY() && y < binding.widget.getBottom();
        return withinWidget ? binding.clip.contains(x, y)
                : binding.widget instanceof OptionWidget option && option.acceptsPointer(x, y);
    }

    /**
     * While a top-layer popup is open, every click is consumed: a click it accepts focuses its
     * widget, and any other click closes it.
     */
    private boolean routeOpenPopupClick(double x, double y, int button) {
        Binding popup = topOpenPopup(layers().size() - 1);
        if (popup == null) {
            return false;
        }
        var option = (OptionWidget) popup.widget;
        if (acceptsPointer(popup, x, y) && option.mouseClicked(x, y, button)) {
            focus(popup);
            return true;
        }
        option.closePopup();
        return true;
    }

    /**
     * Offers the click front to back to the top layer's custom widgets and bound widgets; the
     * first one that handles it wins.
     */
    private boolean routeInputClick(double x, double y, int button) {
        int top = layers().size() - 1;
        for (var input : inputOrder.frontToBack()) {
            if (input.layer() != top) {
                continue;
            }
            UiNode node = input.node();
            if (node.type() == UiNodeType.CUSTOM_WIDGET) {
                if (lastGraphics != null && top < runtimes.size()) {
                    var lifecycle = runtimes.get(top).lifecycle;
                    boolean handled = lifecycle.mouseClicked(node.requiredKey(), lastGraphics, x, y, button);
                    // The lifecycle may move focus to this custom widget even when it does not
                    // handle the click, so focus is synced before the handled check.
                    if (lifecycle.focusedKey().filter(node.requiredKey()::equals).isPresent()) {
                        focusCustomBinding(top, lifecycle);
                    }
                    if (handled) {
                        return true;
                    }
                }
                continue;
            }
            Binding binding = byNode.get(node);
            if (binding != null && binding.widget.active && binding.widget.visible
                    && acceptsPointer(binding, x, y)
                    && binding.widget.mouseClicked(x, y, button)) {
                // Opening one popup closes every other popup.
                if (binding.widget instanceof OptionWidget option && option.isPopupOpen()) {
                    closeOtherPopups(binding);
                }
                // A click that opened or closed a modal leaves focus to the host.
                if (binding.layer == host.modalDepth()) {
                    focus(binding);
                }
                // Left clicks start a drag so that later moves and the release go to this widget.
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An open popup under the pointer gets the wheel first; it is then excluded from the
     * front-to-back pass.
     */
    private boolean routeInputScroll(double x, double y, double horizontal, double vertical) {
        int top = layers().size() - 1;
        Binding popup = topOpenPopup(top);
        if (popup != null && acceptsPointer(popup, x, y)
                && popup.widget.mouseScrolled(x, y, horizontal, vertical)) {
            return true;
        }
        for (var input : inputOrder.frontToBack()) {
            if (input.layer() != top) {
                continue;
            }
            UiNode node = input.node();
            if (node.type() == UiNodeType.CUSTOM_WIDGET) {
                if (lastGraphics != null && top < runtimes.size()
                        && runtimes.get(top).lifecycle.mouseScrolled(node.requiredKey(), lastGraphics,
                                x, y, horizontal, vertical)) {
                    return true;
                }
                continue;
            }
            Binding binding = byNode.get(node);
            if (binding != null && binding != popup && binding.widget.active && binding.widget.visible
                    && acceptsPointer(binding, x, y)
                    && binding.widget.mouseScrolled(x, y, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the open popups of one layer in binding order; render calls it per layer inside that
     * layer's z band.
     */
    private void renderOpenPopups(GuiGraphics graphics, int layer, int mouseX, int mouseY) {
        for (Binding binding : bindings) {
            if (binding.layer == layer && binding.widget instanceof OptionWidget option
                    && option.isPopupOpen()) {
                option.renderPopup(graphics, mouseX, mouseY);
            }
        }
    }

    /**
     * Searches in reverse binding order, so the last-built open popup wins. The active check
     * limits it to the input layer, since lower layers are built inactive.
     */
    private Binding topOpenPopup(int layer) {
        for (Binding binding : bindings.reversed()) {
            if (binding.layer == layer && binding.widget.active
                    && binding.widget instanceof OptionWidget option && option.isPopupOpen()) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Covers every layer, not just the top.
     */
    private void closeOtherPopups(Binding retained) {
        for (Binding binding : bindings) {
            if (binding != retained && binding.widget instanceof OptionWidget option) {
                option.closePopup();
            }
        }
    }

    /**
     * Focuses exactly one binding, unfocuses all others and mirrors the result into host state.
     * Each lifecycle is told the hit key only when the hit is a custom widget on its layer;
     * otherwise it gets null.
     */
    private void focus(Binding hit) {
        for (Binding binding : bindings) {
            boolean focused = binding == hit;
            binding.widget.setFocused(focused);
            host.state(binding.key).ifPresent(state -> state.focused(focused));
        }
        DeclarativeScreen.retainContainerFocus(this, hit.widget);
        if (lastGraphics != null) {
            for (int layer = 0; layer < runtimes.size(); layer++) {
                runtimes.get(layer).lifecycle.focus(layer == hit.layer
                        && hit.node.type() == UiNodeType.CUSTOM_WIDGET ? hit.key : null,
                        lastGraphics);
            }
        }
    }

    /**
     * Prefers a top-layer widget whose focus was restored from state, then the first node marked
     * for initial focus, then the first active widget in build order. With no active widget, focus
     * stays empty.
     */
    private void ensureInitialFocus(int top) {
        Binding retained = bindings.stream()
                .filter(binding -> binding.layer == top && binding.widget.active && binding.widget.isFocused())
                .findFirst()
                .orElse(null);
        if (retained != null) {
            focus(retained);
            return;
        }
        List<Binding> candidates = bindings.stream()
                .filter(binding -> binding.layer == top && binding.widget.active)
                .toList();
        if (candidates.isEmpty()) {
            return;
        }
        Binding selected = candidates.stream()
                .filter(binding -> binding.node.modifier().initialFocus())
                .findFirst()
                .orElse(candidates.getFirst());
        focus(selected);
    }

    /**
     * Returns true only when focus moved to a new key and the host scrolled to reveal it. Losing
     * focus records null and returns false.
     */
    private boolean ensureNewFocusVisible() {
        UiKey focused = null;
        for (Binding binding : bindings) {
            if (binding.widget.isFocused()) {
                focused = binding.key;
                break;
            }
        }
        if (Objects.equals(focused, lastRevealedFocus)) {
            return false;
        }
        lastRevealedFocus = focused;
        return focused != null && host.ensureVisible(focused);
    }

    /**
     * If nothing is focused, the last revealed key stays as it was.
     */
    private void rememberFocusedForManualScroll() {
        for (Binding binding : bindings) {
            if (binding.widget.isFocused()) {
                lastRevealedFocus = binding.key;
                return;
            }
        }
    }

    /**
     * Tells each layer's lifecycle which of its custom-widget placeholders has vanilla focus, or
     * null if none does.
     */
    private void syncCustomFocus() {
        if (lastGraphics == null || runtimes.isEmpty()) {
            return;
        }
        for (int layer = 0; layer < runtimes.size(); layer++) {
            UiKey focused = null;
            for (Binding binding : bindings) {
                if (binding.layer == layer && binding.node.type() == UiNodeType.CUSTOM_WIDGET
                        && binding.widget.isFocused()) {
                    focused = binding.key;
                    break;
                }
            }
            runtimes.get(layer).lifecycle.focus(focused, lastGraphics);
        }
    }

    /**
     * Moves vanilla focus to the active placeholder on this layer whose key matches the
     * lifecycle's focused key, if there is one.
     */
    private void focusCustomBinding(int layer, CustomWidgetLifecycle lifecycle) {
        lifecycle.focusedKey()
                .flatMap(key -> bindings.stream()
                        .filter(binding -> binding.layer == layer && binding.key.equals(key)
                                && binding.widget.active)
                        .findFirst())
                .ifPresent(this::focus);
    }

    /**
     * Two active widgets on the top layer with equal chords make the rebuild throw
     * IllegalArgumentException; chords on lower or inactive widgets are ignored.
     */
    private void validateShortcuts(int top) {
        Map<UiKeyChord, UiKey> seen = new LinkedHashMap<>();
        for (Binding binding : bindings) {
            if (binding.layer != top || !binding.widget.active) {
                continue;
            }
            binding.node.modifier().shortcut().ifPresent(chord -> {
                UiKey old = seen.putIfAbsent(chord, binding.key);
                if (old != null) {
                    throw new IllegalArgumentException("Duplicate active shortcut " + chord);
                }
            });
        }
    }

    private boolean activateKeyShortcut(int key, int modifiers) {
        // No key shortcuts fire while a text widget is focused, so typed characters stay text.
        if (getFocused() instanceof EditBox || getFocused() instanceof MultiLineEditBox) {
            return false;
        }
        int top = layers().size() - 1;
        return UiKeyboardShortcutDispatcher.dispatch(key, modifiers, bindings,
                binding -> binding.layer == top && binding.widget.active,
                binding -> binding.node.modifier().shortcut(),
                binding -> DeclarativeScreen.activate(binding.widget));
    }

    /**
     * The first active top-layer binding whose chord matches this button and the held modifiers is
     * activated; later matches are ignored.
     */
    private boolean activateMouseShortcut(int button) {
        int modifiers = KeybindFieldWidget.activeMouseModifiers();
        int top = layers().size() - 1;
        for (Binding binding : bindings) {
            if (binding.layer != top || !binding.widget.active
                    || binding.node.modifier().shortcut()
                            .filter(chord -> chord.matchesMouse(button, modifiers))
                            .isEmpty()) {
                continue;
            }
            return DeclarativeScreen.activate(binding.widget);
        }
        return false;
    }

    /**
     * Starts a left-button drag when the press lands on the scrollbar strip of the deepest scroll
     * node under the pointer in the top layer.
     */
    private boolean beginScrollbarDrag(double x, double y, int button) {
        if (button != 0) {
            return false;
        }
        UiNode scroll = findTopScroll(x, y);
        if (scroll == null) {
            return false;
        }
        Layer layer = layerFor(scroll);
        UiRect bounds = layer.layout.contentBounds(scroll);
        UiMeasuredSize content = layer.layout.contentSize(scroll);
        UiNodePayload.Scroll data = scrollSpec(scroll);
        if (data.scrollbarPolicy() == UiScrollbarPolicy.HIDDEN) {
            return false;
        }
        UiWidgetState state = host.requiredState(scroll.requiredKey());
        // The scrollbars occupy a 4px strip along the right and bottom edges of the content.
        if (data.vertical() && content.height() > bounds.height()
                && x >= bounds.right() - 4 && x < bounds.right()) {
            draggingScroll = scroll;
            dragVertical = true;
            dragStartPointer = y;
            dragStartOffset = state.scrollOffset();
            // Applying the drag at once, with no pointer travel yet, re-applies the current offset
            // clamped to range and rebuilds.
            dragScrollbar(x, y);
            return true;
        }
        if (data.horizontal() && content.width() > bounds.width()
                && y >= bounds.bottom() - 4 && y < bounds.bottom()) {
            draggingScroll = scroll;
            dragVertical = false;
            dragStartPointer = x;
            dragStartOffset = state.horizontalScrollOffset();
            dragScrollbar(x, y);
            return true;
        }
        return false;
    }

    /**
     * Turns pointer travel since the press into a new offset on the dragged axis and keeps the
     * other axis unchanged.
     */
    private void dragScrollbar(double x, double y) {
        Layer layer = layerFor(draggingScroll);
        UiRect bounds = layer.layout.contentBounds(draggingScroll);
        UiMeasuredSize content = layer.layout.contentSize(draggingScroll);
        UiWidgetState state = host.requiredState(draggingScroll.requiredKey());
        boolean vertical = dragVertical;
        double pointer = vertical ? y : x;
        int viewport = vertical ? bounds.height() : bounds.width();
        int extent = vertical ? content.height() : content.width();
        // Pointer travel along the track maps to content offset by the ratio of scroll range to track range.
        int thumb = Math.min(viewport, Math.max(8, (int) Math.round(viewport * (double) viewport / extent)));
        double scale = (double) Math.max(0, extent - viewport) / Math.max(1, viewport - thumb);
        double next = Math.max(0, Math.min(extent - viewport, dragStartOffset + (pointer - dragStartPointer) * scale));
        host.scroll(draggingScroll.requiredKey(),
                vertical ? state.horizontalScrollOffset() : next,
                vertical ? next : state.scrollOffset());
        // Each drag step moves the content, so the canvas and all widgets are rebuilt.
        positionCanvas();
        rebuildBindings(false);
    }

    private UiNode findTopScroll(double x, double y) {
        Layer top = layers().getLast();
        return findScroll(top.tree, top.layout, x, y, null);
    }

    /**
     * A node outside the pointer's clip excludes its whole subtree. Among overlapping siblings,
     * the later child wins because it is visited last.
     */
    private UiNode findScroll(UiNode node, UiLayoutResult layout, double x, double y, UiNode found) {
        if (!node.modifier().visible() || !layout.allBounds().containsKey(node)
                || !layout.clip(node).contains(x, y)) {
            return found;
        }
        // The deepest scrollable node under the pointer wins.
        UiNode next = isScrollable(node) ? node : found;
        for (UiNode child : node.children()) {
            next = findScroll(child, layout, x, y, next);
        }
        return next;
    }

    /**
     * Returns the first layer whose layout contains the node, base tree first; a node in no layer
     * throws.
     */
    private Layer layerFor(UiNode node) {
        return layers().stream().filter(layer -> layer.layout.allBounds().containsKey(node))
                .findFirst().orElseThrow();
    }

    private static boolean isScrollable(UiNode node) {
        return node.type() == UiNodeType.SCROLL || node.type() == UiNodeType.VIRTUAL_LIST
                || node.type() == UiNodeType.VIRTUAL_GRID
                || node.type() == UiNodeType.VIRTUAL_DATA_TABLE;
    }

    /**
     * Scrollables other than SCROLL get a fixed default payload.
     */
    private static UiNodePayload.Scroll scrollSpec(UiNode node) {
        return node.type() == UiNodeType.SCROLL ? node.payload(UiNodePayload.Scroll.class)
                : new UiNodePayload.Scroll(false, true);
    }

    /**
     * Builds a new list on every call: the base tree first, then each modal in host order.
     */
    private List<Layer> layers() {
        List<Layer> result = new ArrayList<>();
        result.add(new Layer(host.tree(), host.layout()));
        for (UiScreenHost.UiModalLayer modal : host.modalLayers()) {
            result.add(new Layer(modal.tree(), modal.layout()));
        }
        return result;
    }

    /**
     * Grows or shrinks the runtimes to match the layers, closing lifecycles for layers that are
     * gone. It reconfigures every lifecycle with the theme and the invalidate hook, then pushes
     * trees and syncs focus.
     */
    private void ensureRuntimes() {
        List<Layer> layers = layers();
        while (runtimes.size() < layers.size()) {
            runtimes.add(new LayerRuntime());
        }
        while (runtimes.size() > layers.size()) {
            runtimes.removeLast().lifecycle.close();
        }
        for (LayerRuntime runtime : runtimes) {
            runtime.lifecycle.configure(host.theme(), host.controller()::invalidate);
        }
        for (int i = 0; i < layers.size(); i++) {
            runtimes.get(i).update(layers.get(i), lastGraphics);
        }
        syncCustomFocus();
    }

    /**
     * The first failure is kept and later ones are attached as suppressed; the same throwable is
     * never attached to itself, since addSuppressed rejects that.
     */
    private static Throwable merge(Throwable first, Throwable next) {
        if (first == null) {
            return next;
        }
        if (first != next) {
            first.addSuppressed(next);
        }
        return first;
    }

    /**
     * A null failure does nothing. Only unchecked throwables are ever collected, so these two
     * cases cover every value passed in.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }

    private static Component toggleLabel(UiNodePayload.Toggle p, boolean selected) {
        // Switches read "On" or "Off" from the vanilla option keys before the label; checkboxes
        // get a bracket prefix.
        if (p.kind() == UiNodePayload.ToggleKind.SWITCH) {
            return Component.empty().append(
                    Component.translatable(
                            selected ? "options.on" : "options.off")).append(" ").append(p.label());
        }
        return Component.literal(selected ? "[x] " : "[ ] ").append(p.label());
    }

    /**
     * Vanilla outside-click handling, which can throw the carried stack, applies only when no
     * modal is open and the pointer is outside the UI window bounds.
     */
    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop,
            int mouseButton) {
        if (host.modalDepth() > 0) {
            return false;
        }
        if (host.windowBounds().contains(mouseX, mouseY)) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, mouseButton);
    }

    /**
     * The canvas node's layout clip when the tree has one; otherwise the vanilla container
     * rectangle.
     */
    private UiRect menuCanvasClip() {
        return UiMenuCanvasValidator
                .optionalCanvas(host.tree(), menuSpec.layout())
                .map(host.layout()::clip)
                .orElseGet(() -> new UiRect(leftPos, topPos, imageWidth, imageHeight));
    }

    public UiScreenHost host() {
        return host;
    }

    public UiRect menuCanvasBounds() {
        return new UiRect(leftPos, topPos, imageWidth, imageHeight);
    }

    /**
     * Returns an unmodifiable list of the areas the screen covers beyond the canvas: the window,
     * each modal's bounds and every open popup's area.
     */
    public List<UiRect> exclusionBounds() {
        List<UiRect> result = new ArrayList<>();
        result.add(host.windowBounds());
        for (var modal : host.modalLayers()) {
            result.add(modal.bounds());
        }
        for (var binding : bindings) {
            if (binding.widget instanceof OptionWidget option && option.isPopupOpen()) {
                result.add(option.popupArea());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Connects a tree node to its widget. The key finds the node's host state, the clip bounds
     * drawing and hit tests, and layer is the index in layers().
     */
    private record Binding(UiNode node, UiKey key, AbstractWidget widget, UiRect clip, int layer) {
    }

    private record Layer(UiNode tree, UiLayoutResult layout) {
    }

    /**
     * Holds one layer's custom-widget lifecycle and the tree and layout instances last pushed to
     * it.
     */
    static final class LayerRuntime {
        private final CustomWidgetLifecycle lifecycle = new CustomWidgetLifecycle();
        private UiNode tree;
        private UiLayoutResult layout;

        private void update(Layer layer, MinecraftUiGraphics graphics) {
            // Before the first frame nothing is recorded, so the first update that has graphics
            // always pushes.
            if (graphics == null) {
                return;
            }
            // Only push a new tree or layout to the lifecycle when either instance changed.
            if (tree != layer.tree || layout != layer.layout) {
                lifecycle.update(layer.tree, layer.layout, graphics);
                tree = layer.tree;
                layout = layer.layout;
            }
        }

        void update(UiNode tree, UiLayoutResult layout, MinecraftUiGraphics graphics) {
            update(new Layer(tree, layout), graphics);
        }

        int widgetCount() {
            return lifecycle.size();
        }
    }
}
