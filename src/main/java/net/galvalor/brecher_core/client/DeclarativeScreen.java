/*
 * Hosts a declarative UI tree inside a Minecraft Screen. A UiScreenHost supplies the base tree,
 * any modal layers, their layouts and per-key widget state, and this screen mirrors each
 * interactive node as a vanilla widget bound to that state. Bindings are rebuilt when the host's
 * layout revision changes, when pending host changes flush, when newly focused content must be
 * revealed, and while a scrollbar is dragged; live focus, text and selection are copied back into
 * host state first so they survive the rebuild. Rendering stacks the base layer, the HUD overlay,
 * base popups, each modal and the tooltip at rising z offsets, and custom widgets get render,
 * focus and input calls through one CustomWidgetLifecycle per layer. Pointer and keyboard input go
 * to the top layer only, and the screen either owns its host and disposes or recreates it, or
 * borrows one and reports leaving through navigation callbacks.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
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
import net.galvalor.brecher_core.ui.screen.PreviousScreenBehavior;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.state.UiReconciler;
import net.galvalor.brecher_core.ui.state.UiWidgetState;
import org.lwjgl.glfw.GLFW;

/**
 * Widgets, popups and custom-widget runtimes are all indexed by layer, where 0 is the base tree
 * and i + 1 is modal i, so every list below uses that numbering.
 */
public final class DeclarativeScreen extends Screen {
    private final UiScreenSpec spec;
    private final Screen previous;
    /**
     * True only for the public constructor; it decides whether onClose disposes the host and
     * switches screens itself, or hands off to navigateBack.
     */
    private final boolean ownsHost;
    /**
     * Both callbacks are no-ops when the screen owns its host, because then onClose and removed do
     * the teardown directly.
     */
    private final Runnable navigateBack;
    private final Runnable abandonNavigation;
    /**
     * For an owned host this stays null until the first init and is replaced there after a
     * disposal.
     */
    private UiScreenHost host;
    private final MinecraftUiRenderer renderer = new MinecraftUiRenderer();
    /**
     * Bindings in tree build order, base layer first, then each modal; later entries are treated
     * as front-most by topOpenPopup, which scans in reverse.
     */
    private final List<WidgetBinding> widgets = new ArrayList<>();
    /**
     * Keyed by node identity, so the renderer callback finds a binding only for the exact node
     * instance that was bound, not for an equal copy.
     */
    private final Map<UiNode, WidgetBinding> widgetsByNode = new IdentityHashMap<>();
    private final UiInputOrder inputOrder = new UiInputOrder();
    /**
     * One runtime per layer at the same index, kept at 1 + modal depth by ensureRuntimes during
     * render.
     */
    private final List<LayerRuntime> runtimes = new ArrayList<>();

    /**
     * Graphics wrapper from the latest frame; while it is null, before the first render, all
     * custom-widget input and focus calls are skipped.
     */
    private MinecraftUiGraphics lastGraphics;
    /**
     * Count of rendered frames, passed to custom widget render calls.
     */
    private long frame;
    /**
     * Layout revision the current bindings were built from; -1 marks bindings as never built, so
     * the next check rebuilds.
     */
    private long boundLayoutRevision = -1L;
    private boolean disposed;
    /**
     * Set while a child screen is shown on top; init resumes the host and removed then skips
     * teardown.
     */
    private boolean suspendedForChild;
    /**
     * Set by onClose before switching screens, so the removed call it triggers does not abandon
     * the previous screen it is returning to.
     */
    private boolean returningToPrevious;
    /**
     * Focus key last revealed by scrolling; a new focus is only scrolled into view when it differs
     * from this.
     */
    private UiKey lastRevealedFocus;
    /**
     * Scroll node whose scrollbar is being dragged, or null; the three fields below hold the axis
     * and the pointer and offset at drag start.
     */
    private UiNode draggingScroll;
    private double dragStartPointer;
    private double dragStartOffset;
    private boolean dragVertical;

    /**
     * The owned host is not built here but in init, where this.font is available for its font
     * metrics.
     */
    public DeclarativeScreen(UiScreenSpec spec, Screen previous) {
        super(spec.title());
        this.spec = spec;
        this.previous = previous;
        this.ownsHost = true;
        this.navigateBack = () -> {};
        this.abandonNavigation = () -> {};
    }

    /**
     * Borrowed host: previous is null and closing is reported through navigateBack, while
     * abandonNavigation is used when the screen goes away without the host being closed.
     */
    DeclarativeScreen(UiScreenHost host, Runnable navigateBack, Runnable abandonNavigation) {
        super(host.spec().title());
        this.host = host;
        this.spec = host.spec();
        this.previous = null;
        this.ownsHost = false;
        this.navigateBack = navigateBack;
        this.abandonNavigation = abandonNavigation;
    }

    @Override
    protected void init() {
        super.init();
        if (suspendedForChild) {
            suspendedForChild = false;
            host.resume();
        }
        // A borrowed host is never recreated here; only a missing host or an owned host already
        // disposed gets a fresh one with a new layout engine and reconciler.
        if (host == null || (ownsHost && disposed)) {
            // An owned host that was disposed is rebuilt when the screen is shown again.
            disposed = false;
            boundLayoutRevision = -1L;
            host = new UiScreenHost(spec, new UiLayoutEngine(), new UiReconciler(),
                    new MinecraftFontMetrics(this.font), System::nanoTime,
                    MinecraftUiNarrationSink.forMinecraft(Minecraft.getInstance()));
        }
        // The area is resized before binding so the widgets are built from layout for the new
        // size; state is not captured here because resize already did so before the base class
        // reinitialised.
        resizeHost();
        rebuildBindings(false);
    }

    @Override
    public void tick() {
        if (host == null) {
            return;
        }
        host.tick();
        // The host area follows the current theme's screen padding, which setTheme may change.
        resizeHost();
        synchronizeBindings();
        // Pending host changes rebuild the widgets; the focus reveal runs only when nothing was
        // flushed, since a rebuild already reads fresh layout. The reveal rebuild captures the live
        // widget state first, so focus moved by Tab is kept.
        if (host.flushPendingChanges(this::captureWidgetState)) {
            rebuildBindings(false);
        } else if (ensureNewFocusVisible()) {
            rebuildBindings(true);
        }
        // Runs after any rebuild so custom lifecycles learn the focus of the widgets that now
        // exist.
        syncCustomFocus();
        if (host.closeRequested()) {
            onClose();
        }
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // The base resize clears and re-creates widgets through init, so live text, cursor and
        // focus are copied into host state first.
        captureWidgetState();
        super.resize(minecraft, width, height);
    }

    public UiScreenHost host() {
        return host;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (host == null) {
            return;
        }
        lastGraphics = new MinecraftUiGraphics(graphics);
        // Runtimes must match the layer count before renderLayer indexes into them.
        ensureRuntimes();
        if (spec.window().scrim()) {
            graphics.fill(0, 0, width, height,
                    spec.window().scrimColor().orElse(host.theme().palette().scrim()));
        }
        // The base layer always uses runtime index 0 and is drawn at z 0.
        renderLayerAtZ(graphics, new LayerView(host.tree(), host.layout(), spec.window().rootSurface()),
                0, 0, mouseX, mouseY, partialTick);

        renderAtZ(graphics, 200, () -> MinecraftHudRenderer.renderOverScreen(graphics, partialTick));
        renderAtZ(graphics, 300, () -> renderOpenPopups(graphics, 0, mouseX, mouseY));

        List<UiScreenHost.UiModalLayer> modals = host.modalLayers();
        for (int i = 0; i < modals.size(); i++) {
            // Logical layer i + 1 is the index used by runtimes, bindings and popups for this
            // modal.
            int logicalLayer = i + 1;
            int modalZ = 400 + (i * 200);
            UiScreenHost.UiModalLayer modal = modals.get(i);
            renderAtZ(graphics, modalZ, () -> {
                if (modal.spec().window().scrim()) {
                    graphics.fill(0, 0, width, height,
                            modal.spec().window().scrimColor().orElse(host.theme().palette().scrim()));
                }
                renderLayer(graphics, new LayerView(modal.tree(), modal.layout(),
                        modal.spec().window().rootSurface()), logicalLayer, mouseX, mouseY, partialTick);
                renderOpenPopups(graphics, logicalLayer, mouseX, mouseY);
            });
        }

        // Only the top layer's tooltip is drawn, so hovered content under a modal shows none.
        int tooltipZ = 400 + (200 * modals.size());
        renderAtZ(graphics, tooltipZ, () -> {
            if (modals.isEmpty()) {
                renderer.renderTooltip(graphics, host.tree(), host.layout(), mouseX, mouseY);
            } else {
                UiScreenHost.UiModalLayer top = modals.getLast();
                renderer.renderTooltip(graphics, top.tree(), top.layout(), mouseX, mouseY);
            }
        });
        frame++;
    }

    private void renderLayerAtZ(GuiGraphics graphics, LayerView layer, int index, int z,
            int mouseX, int mouseY, float partialTick) {
        renderAtZ(graphics, z, () -> renderLayer(graphics, layer, index, mouseX, mouseY, partialTick));
    }

    /**
     * The finally block pops the pose even if drawing throws, keeping the pose stack balanced for
     * the rest of the frame.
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
     * Draws one layer's tree through the shared renderer, feeding custom widgets to this layer's
     * lifecycle and drawing bound vanilla widgets inside their clip.
     */
    private void renderLayer(GuiGraphics graphics, LayerView layer, int index,
            int mouseX, int mouseY, float partialTick) {
        LayerRuntime runtime = runtimes.get(index);
        // Reference comparison: the lifecycle is updated only when the host hands out a different
        // tree or layout object, not on every frame.
        if (runtime.tree != layer.tree || runtime.layout != layer.layout) {
            runtime.lifecycle.update(layer.tree, layer.layout, lastGraphics);
            runtime.tree = layer.tree;
            runtime.layout = layer.layout;
        }
        syncCustomFocus(index);

        renderer.render(graphics, layer.tree, layer.layout, host.theme(), mouseX, mouseY,
                layer.rootSurface, (node, phase) -> {
                    // Custom nodes are drawn by the lifecycle in both phases when the renderer
                    // allows it for this layer and modal depth; their placeholder widget is never
                    // drawn.
                    if (node.type() == UiNodeType.CUSTOM_WIDGET) {
                        if (MinecraftUiRenderer.shouldRenderCustomWidgetLayer(
                                index, host.modalDepth())) {
                            CustomWidgetLifecycle.RenderPhase lifecyclePhase =
                                    phase == MinecraftUiRenderer.LayerPhase.BEFORE_CHILDREN
                                            ? CustomWidgetLifecycle.RenderPhase.BEFORE_CHILDREN
                                            : CustomWidgetLifecycle.RenderPhase.AFTER_CHILDREN;
                            runtime.lifecycle.render(node.requiredKey(), lifecyclePhase,
                                    lastGraphics, frame, partialTick, mouseX, mouseY);
                        }
                        return;
                    }
                    WidgetBinding binding = widgetsByNode.get(node);
                    // Nodes without a binding are non-interactive and were already drawn by the
                    // renderer itself.
                    if (binding == null) {
                        return;
                    }
                    UiRect clip = binding.clip;
                    // Scissoring to the layout clip keeps widgets inside a scroll viewport from
                    // drawing past its edges.
                    graphics.enableScissor(clip.x(), clip.y(), clip.right(), clip.bottom());
                    binding.widget.render(graphics, mouseX, mouseY, partialTick);
                    if (node.type() == UiNodeType.ICON_BUTTON) {
                        UiNodePayload.Button button = node.payload(UiNodePayload.Button.class);
                        // Icon side is at most 16 and leaves a 2 px margin each side; a 20×12
                        // button gives min(16, min(16, 8)) = 8, drawn at x + 6, y + 2.
                        int icon = Math.min(16, Math.min(binding.widget.getWidth() - 4, binding.widget.getHeight() - 4));
                        graphics.blit(button.icon(),
                                binding.widget.getX() + (binding.widget.getWidth() - icon) / 2,
                                binding.widget.getY() + (binding.widget.getHeight() - icon) / 2,
                                0.0F, 0.0F, icon, icon, icon, icon);
                    }
                    graphics.disableScissor();
                });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        captureWidgetState();
        // Recording the current focus as already revealed stops the next tick from scrolling the
        // view back to the focused widget after a manual wheel scroll.
        rememberFocusedForManualScroll();
        if (routeInputScroll(mouseX, mouseY, horizontal, vertical)) {
            return true;
        }
        LayerView top = layers().getLast();
        NestedScrollInput.Result scroll = NestedScrollInput.handle(
                top.tree, top.layout, host, mouseX, mouseY, horizontal, vertical,
                hasShiftDown(), () -> rebuildBindings(false));
        if (scroll.handled()) {
            return true;
        }
        if (ScreenScrollInput.handle(spec.onScroll(), host.modalDepth() > 0, scroll.targeted(),
                host.controller(), mouseX, mouseY, horizontal, vertical)) {
            return true;
        }
        return WheelPaginationInput.handle(spec.wheelPagination(), scroll.targeted(),
                host.modalDepth() > 0, vertical, host.controller()::invalidate);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        captureWidgetState();
        if (captureKeybindMouse(mouseX, mouseY, button)) {
            return true;
        }
        if (routeOpenPopupClick(mouseX, mouseY, button)) {
            return true;
        }
        if (beginScrollbarDrag(mouseX, mouseY, button)) {
            return true;
        }
        if (routeInputClick(mouseX, mouseY, button)) {
            return true;
        }
        return activateMouseShortcut(button, activeModifiers());
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        // Only the left button continues a scrollbar drag; other buttons fall through to custom
        // widgets and the base class.
        if (draggingScroll != null && button == 0) {
            dragScrollbar(mouseX, mouseY);
            return true;
        }
        // Custom widgets of the top layer only see the drag once a frame has produced graphics.
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.mouseDragged(lastGraphics, mouseX, mouseY,
                button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag and is consumed.
        if (draggingScroll != null) {
            draggingScroll = null;
            return true;
        }
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.mouseReleased(lastGraphics, mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                && getFocused() instanceof KeybindFieldWidget keybind
                && keybind.isCapturing()) {
            return keybind.keyPressed(keyCode, scanCode, modifiers);
        }
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.keyPressed(lastGraphics, keyCode, scanCode, modifiers)) {
            return true;
        }
        // After custom widgets, a focused option widget may consume Escape before the host sees
        // it.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                && getFocused() instanceof OptionWidget option
                && option.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // State is captured before host Escape handling because that handling may rebuild or
        // close.
        captureWidgetState();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // With shouldCloseOnEsc false, host escape handling replaces the vanilla close;
            // closing or a rebuild follows depending on what the host requested.
            if (host.handleEscape()) {
                if (host.closeRequested()) {
                    onClose();
                } else {
                    rebuildBindings(false);
                }
                return true;
            }
        }
        // The base class handles focus navigation keys such as Tab; keyboard shortcuts only run
        // when it does not consume the key.
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return activateKeyboardShortcut(keyCode, modifiers);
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
    public boolean charTyped(char character, int modifiers) {
        if (lastGraphics != null && !runtimes.isEmpty()
                && runtimes.getLast().lifecycle.charTyped(lastGraphics, character, modifiers)) {
            return true;
        }
        return super.charTyped(character, modifiers);
    }

    /**
     * Escape is routed through host.handleEscape in keyPressed instead of the vanilla close.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public Component getNarrationMessage() {
        Component title = super.getNarrationMessage().copy();
        Component summary = spec.narrationSummary();
        // The summary is joined only when it has visible text; otherwise the title alone is
        // narrated.
        return summary.getString().isBlank() ? title : CommonComponents.joinForNarration(title, summary);
    }

    @Override
    public void onClose() {
        if (!ownsHost) {
            navigateBack.run();
            return;
        }
        // Set before dispose and setScreen so the removed call triggered by setScreen sees it.
        returningToPrevious = spec.window().previousScreenBehavior() == PreviousScreenBehavior.RETURN_TO_PREVIOUS;
        dispose();
        if (minecraft != null) {
            minecraft.setScreen(returningToPrevious ? previous : null);
        }
    }

    @Override
    public void removed() {
        // While suspended for a child, or when a borrowed host is suspended, only the base removal
        // runs so the screen can be shown again.
        if (suspendedForChild || (!ownsHost && host.suspended())) {
            super.removed();
            return;
        }
        // Every teardown step is attempted even when an earlier one throws; the first failure is
        // rethrown at the end with later ones suppressed.
        Throwable failure = null;
        if (ownsHost) {
            try {
                dispose();
            } catch (RuntimeException | Error error) {
                failure = merge(failure, error);
            }
        } else {
            try {
                disposeRuntime();
            } catch (RuntimeException | Error error) {
                failure = merge(failure, error);
            }
            // Navigation is abandoned only when the borrowed host was not closed normally.
            if (!host.closed()) {
                try {
                    abandonNavigation.run();
                } catch (RuntimeException | Error error) {
                    failure = merge(failure, error);
                }
            }
        }
        // When not returning to it, a suspended previous screen is released too.
        if (!returningToPrevious) {
            try {
                UiScreenFactory.abandonSuspended(previous);
            } catch (RuntimeException | Error error) {
                failure = merge(failure, error);
            }
        }
        try {
            super.removed();
        } catch (RuntimeException | Error error) {
            failure = merge(failure, error);
        }
        rethrow(failure);
    }

    @Override
    public boolean isPauseScreen() {
        // Before the first init an owned screen has no host, so the spec's window setting answers.
        return host != null ? host.pauseScreen() : spec.window().pauseScreen();
    }

    /**
     * The host area is the screen minus theme padding, clamped at 0; a 320-wide screen with 10 px
     * padding each side gives x 10, width 300, and a screen narrower than its padding gives width
     * 0.
     */
    private void resizeHost() {
        var insets = host.theme().metrics().screenPadding();
        host.resize(new UiRect(insets.left(), insets.top(), Math.max(0, width - insets.horizontal()),
                Math.max(0, height - insets.vertical())));
    }

    private void synchronizeBindings() {
        // A differing layout revision means the bound widgets no longer match the laid-out tree.
        if (boundLayoutRevision != host.layoutRevision()) {
            rebuildBindings(false);
        }
    }

    private void rebuildBindings() {
        rebuildBindings(true);
    }

    /**
     * Rebuilds every binding from scratch across all layers; only the top layer gets active
     * widgets, then duplicate shortcuts are rejected, focus is restored or chosen, and the
     * revision is recorded.
     */
    private void rebuildBindings(boolean captureExistingState) {
        if (captureExistingState) {
            captureWidgetState();
        }
        // Focus is cleared before widgets are removed so the screen never keeps a removed widget
        // as its focused child.
        setFocused(null);
        clearWidgets();
        widgets.clear();
        widgetsByNode.clear();
        inputOrder.clear();
        List<LayerView> layers = layers();
        int topLayer = layers.size() - 1;
        // One-element array used as a mutable counter shared by the recursive calls, so automatic
        // tab order keeps counting across layers.
        int[] tabOrder = new int[] {0};
        for (int layer = 0; layer < layers.size(); layer++) {
            buildWidgets(layers.get(layer).tree, layers.get(layer).layout,
                    layer, layer == topLayer, tabOrder);
        }
        validateActiveShortcuts(topLayer);
        ensureInitialFocus(topLayer);
        boundLayoutRevision = host.layoutRevision();
    }

    /**
     * Depth-first walk; an invisible node or one missing from the layout is skipped together with
     * its whole subtree.
     */
    private void buildWidgets(UiNode node, UiLayoutResult layout, int layer,
            boolean inputEnabled, int[] tabOrder) {
        if (!node.modifier().visible() || !layout.allBounds().containsKey(node)) {
            return;
        }
        // Input order also records nodes of lower layers; routing filters them out by layer.
        if (node.type().interactive() || node.type() == UiNodeType.CUSTOM_WIDGET) {
            inputOrder.add(node, layer);
        }
        if (node.interactive()) {
            UiRect bounds = layout.bounds(node);
            UiWidgetState state = host.requiredState(node.requiredKey());
            AbstractWidget widget = createWidget(node, state, bounds, layout);
            // Lower layers still get widgets for drawing, but they are inactive and never focused.
            widget.active = node.modifier().enabled() && inputEnabled;
            widget.visible = true;
            var tooltip = node.modifier().tooltip();
            if (MinecraftUiRenderer.shouldAttachWidgetTooltip(
                    inputEnabled, !tooltip.isEmpty())) {
                widget.setTooltip(Tooltip.create(tooltip.joined()));
            }
            widget.setFocused(inputEnabled && state.focused());
            // An explicit tab order does not consume the counter because orElseGet is lazy; three
            // nodes without one get groups 0, 1 and 2.
            widget.setTabOrderGroup(node.modifier().tabOrder().orElseGet(() -> tabOrder[0]++));
            addWidget(widget);
            WidgetBinding binding = new WidgetBinding(node, node.requiredKey(), widget,
                    layout.clip(node), layer);
            widgets.add(binding);
            widgetsByNode.put(node, binding);
        }
        for (UiNode child : node.children()) {
            buildWidgets(child, layout, layer, inputEnabled, tabOrder);
        }
    }

    /**
     * Width and height are raised to at least 1 so zero-sized layout boxes still make valid
     * widgets.
     */
    private AbstractWidget createWidget(UiNode node, UiWidgetState state,
            UiRect bounds, UiLayoutResult layout) {
        int width = Math.max(1, bounds.width());
        int height = Math.max(1, bounds.height());
        Component narration = node.modifier().narration();
        return switch (node.type()) {
            case BUTTON, ICON_BUTTON -> {
                UiNodePayload.Button action = node.payload(UiNodePayload.Button.class);
                // Button actions run through NumericFieldWidget.beforeAction with the currently
                // focused element rather than directly.
                yield new ThemedButton(bounds.x(), bounds.y(), width, height, action.label(),
                        ignored -> NumericFieldWidget.beforeAction(getFocused(), action.action()),
                        host.theme(), node.modifier().tone(),
                        narration, action.overflow(), action.maxLines(),
                        node.modifier().textAlignment(), node.modifier().textScale(),
                        node.modifier().textPadding(), node.modifier().textOffsetX(),
                        node.modifier().textOffsetY());
            }
            case ACTION_SURFACE -> new ThemedButton(bounds.x(), bounds.y(), width, height,
                    Component.empty(), ignored -> NumericFieldWidget.beforeAction(getFocused(),
                            node.payload(UiNodePayload.ActionSurface.class).action()),
                    host.theme(), node.modifier().tone(), narration);
            case SELECTABLE_CARD -> {
                UiNodePayload.SelectableCard card =
                        node.payload(UiNodePayload.SelectableCard.class);
                // The tone is chosen once from the toggled state; the accent look changes only
                // when bindings are next rebuilt.
                yield new ThemedButton(bounds.x(), bounds.y(), width, height, Component.empty(),
                        ignored -> {
                            state.toggled(!state.toggled());
                            card.onChanged().accept(state.toggled());
                        }, host.theme(), state.toggled()
                                        ? UiTone.ACCENT
                                        : node.modifier().tone(), narration);
            }
            case CHECKBOX, TOGGLE -> {
                UiNodePayload.Toggle toggle = node.payload(UiNodePayload.Toggle.class);
                // The click handler needs the button it belongs to in order to relabel it, so the
                // reference is stored in an array the lambda can capture.
                ThemedButton[] self = new ThemedButton[1];
                self[0] = new ThemedButton(bounds.x(), bounds.y(), width, height,
                        toggleLabel(toggle.label(), state.toggled(), toggle.kind()), ignored -> {
                    state.toggled(!state.toggled());
                    toggle.onChanged().accept(state.toggled());
                    self[0].setMessage(toggleLabel(toggle.label(), state.toggled(), toggle.kind()));
                }, host.theme(), node.modifier().tone(), narration);
                yield self[0];
            }
            case TABS -> {
                UiNodePayload.Tabs tabs = node.payload(UiNodePayload.Tabs.class);
                yield new TabStripWidget(bounds.x(), bounds.y(), width, height, tabs.choices(), state,
                        tabs.onChanged(), host.theme(), narration);
            }
            case RADIO_GROUP -> {
                UiNodePayload.RadioGroup options = node.payload(UiNodePayload.RadioGroup.class);
                yield new OptionWidget(bounds.x(), bounds.y(), width, height, options.choices(),
                        state, options.onChanged(), host.theme(), false, narration,
                        host.viewport());
            }
            case SELECT -> {
                UiNodePayload.Select options = node.payload(UiNodePayload.Select.class);
                yield new OptionWidget(bounds.x(), bounds.y(), width, height, options.choices(),
                        state, options.onChanged(), host.theme(), true, narration,
                        host.viewport());
            }
            case SLIDER -> new ThemedSlider(bounds.x(), bounds.y(), width, height, narration,
                    node.payload(UiNodePayload.Slider.class), state, host.theme());
            case TEXT_FIELD -> createTextField(node, state, bounds, width, height, narration);
            case TEXT_AREA -> createTextArea(node, state, bounds, width, height, narration);
            // A blank narration falls back to a translatable default so screen readers still name
            // the field.
            case NUMBER_FIELD -> new NumericFieldWidget(font, bounds.x(), bounds.y(), width,
                    height, narration.getString().isBlank()
                            ? Component.translatableWithFallback("brecher_core.narration.number_field",
                                    "Number field") : narration, host.theme(),
                    node.payload(UiNodePayload.NumericInput.class), state);
            case KEYBIND_FIELD -> new KeybindFieldWidget(bounds.x(), bounds.y(), width, height,
                    narration.getString().isBlank()
                            ? Component.translatableWithFallback("brecher_core.narration.keybind",
                                    "Key binding") : narration,
                    node.payload(UiNodePayload.KeybindInput.class), state, host.theme());
            case SELECTABLE_LIST -> new SelectableListWidget(node, state, layout, host.theme(),
                    bounds, narration);
            // Custom widgets get an invisible placeholder that carries bounds, focus, tab order
            // and narration, while the lifecycle does all drawing and input.
            case CUSTOM_WIDGET -> new AbstractWidget(bounds.x(), bounds.y(), width, height,
                    node.payload(UiNodePayload.Custom.class).widget().narration()) {
                @Override
                protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                        float partialTick) {
                }

                @Override
                protected void updateWidgetNarration(NarrationElementOutput output) {
                    defaultButtonNarrationText(output);
                }
            };
            // Any other type reaching this switch has no vanilla mapping and fails loudly.
            default -> throw new IllegalStateException("No widget for " + node.type());
        };
    }

    private AbstractWidget createTextField(UiNode node, UiWidgetState state,
            UiRect bounds, int width, int height, Component narration) {
        UiNodePayload.TextInput input = node.payload(UiNodePayload.TextInput.class);
        ThemedEditBox field = new ThemedEditBox(this.font, bounds.x(), bounds.y(), width, height,
                narration.getString().isBlank()
                ? Component.translatableWithFallback("brecher_core.narration.text_field", "Text field")
                : narration, host.theme(),
                node.modifier().tone());
        field.setHint(input.hint());
        // The length limit is set before restoring text so restored text is cut to it.
        field.setMaxLength(input.maxLength());
        field.setValue(state.text());
        field.setCursorPosition(state.cursor());
        field.setHighlightPos(state.selection());
        // The responder is attached after restoring value, cursor and selection, so rebuilding
        // does not fire onChanged.
        field.setResponder(value -> {
            state.text(value);
            input.onChanged().accept(value);
        });
        if (input.onSubmit() != null) {
            field.onSubmit(() -> input.onSubmit().accept(field.getValue()));
        }
        return field;
    }

    /**
     * Only the text is restored for a text area; cursor and selection are not kept across
     * rebuilds.
     */
    private AbstractWidget createTextArea(UiNode node, UiWidgetState state,
            UiRect bounds, int width, int height, Component narration) {
        UiNodePayload.TextInput input = node.payload(UiNodePayload.TextInput.class);
        MultiLineEditBox area = new MultiLineEditBox(this.font, bounds.x(), bounds.y(), width, height,
                input.hint(), narration.getString().isBlank()
                ? Component.translatableWithFallback("brecher_core.narration.text_area", "Text area")
                : narration);
        area.setCharacterLimit(input.maxLength());
        area.setValue(state.text());
        // As with the field, the listener is attached after restoring the value so restoring does
        // not report a change.
        area.setValueListener(value -> {
            state.text(value);
            input.onChanged().accept(value);
        });
        return area;
    }

    /**
     * Copies live widget values into host state before anything discards the widgets; bindings
     * whose key has no state are skipped.
     */
    private void captureWidgetState() {
        if (host == null) {
            return;
        }
        for (WidgetBinding binding : widgets) {
            UiWidgetState state = host.state(binding.key).orElse(null);
            if (state == null) {
                continue;
            }
            state.focused(binding.widget.isFocused());
            if (binding.widget instanceof EditBox editBox) {
                state.text(editBox.getValue());
                // The anchor is inferred from the highlighted text, using the stored cursor and
                // selection to break ties.
                state.selection(editBox.getCursorPosition(), selectionAnchor(editBox, state));
            } else if (binding.widget instanceof MultiLineEditBox area) {
                state.text(area.getValue());
            }
        }
    }

    /**
     * Only keybind fields on the top layer that are already capturing may take the click.
     */
    private boolean captureKeybindMouse(double mouseX, double mouseY, int button) {
        int layer = layers().size() - 1;
        for (WidgetBinding binding : widgets) {
            if (binding.layer == layer
                    && binding.widget instanceof KeybindFieldWidget keybind
                    && keybind.isCapturing()
                    && keybind.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inside its rectangle a widget also needs the point inside its clip; outside it, only an
     * option widget may accept, through its own popup check.
     */
    private static boolean acceptsPointer(WidgetBinding binding, double mouseX, double mouseY) {
        boolean atWidget = mouseX >= binding.widget.getX() && mouseX < binding.widget.getRight()
                && mouseY >= binding.widget.getY() && mouseY < binding.widget.getBottom();
        return atWidget ? binding.clip.contains(mouseX, mouseY)
                : binding.widget instanceof OptionWidget option
                && option.acceptsPointer(mouseX, mouseY);
    }

    /**
     * While a popup is open every click is consumed: a click it accepts focuses it, any other
     * click just closes it.
     */
    private boolean routeOpenPopupClick(double mouseX, double mouseY, int button) {
        int layer = layers().size() - 1;
        WidgetBinding open = topOpenPopup(layer);
        if (open == null) {
            return false;
        }
        OptionWidget option = (OptionWidget) open.widget;
        if (acceptsPointer(open, mouseX, mouseY)
                && option.mouseClicked(mouseX, mouseY, button)) {
            focusBinding(open);
            return true;
        }
        option.closePopup();
        return true;
    }

    /**
     * Walks top-layer inputs front to back and stops at the first that handles the click; custom
     * widgets are asked through this layer's lifecycle.
     */
    private boolean routeInputClick(double mouseX, double mouseY, int button) {
        int layer = layers().size() - 1;
        for (UiInputOrder.Entry input : inputOrder.frontToBack()) {
            if (input.layer() != layer) {
                continue;
            }
            UiNode node = input.node();
            if (node.type() == UiNodeType.CUSTOM_WIDGET) {
                if (lastGraphics == null || layer >= runtimes.size()) {
                    continue;
                }
                CustomWidgetLifecycle lifecycle = runtimes.get(layer).lifecycle;
                boolean handled = lifecycle.mouseClicked(node.requiredKey(), lastGraphics,
                        mouseX, mouseY, button);
                // If the lifecycle now reports this node as focused, vanilla focus moves to its
                // placeholder even when the click was not handled.
                if (lifecycle.focusedKey().filter(node.requiredKey()::equals).isPresent()) {
                    focusCustomBinding(layer, lifecycle);
                }
                if (handled) {
                    return true;
                }
                continue;
            }
            WidgetBinding binding = widgetsByNode.get(node);
            if (binding == null || !binding.widget.active || !binding.widget.visible
                    || !acceptsPointer(binding, mouseX, mouseY)
                    || !binding.widget.mouseClicked(mouseX, mouseY, button)) {
                continue;
            }
            // Opening one popup closes every other popup so only one is open at a time.
            if (binding.widget instanceof OptionWidget option && option.isPopupOpen()) {
                closeOtherPopups(binding);
            }
            // A click that opened or closed a modal leaves focus to the host.
            if (binding.layer == host.modalDepth()) {
                focusBinding(binding);
            }
            if (button == 0) {
                // Marks the screen as dragging so the base mouseDragged forwards later left-button
                // drags to the focused widget.
                setDragging(true);
            }
            return true;
        }
        return false;
    }

    /**
     * The open popup gets the scroll first; the loop then skips it so it is not asked twice.
     */
    private boolean routeInputScroll(double mouseX, double mouseY, double horizontal,
            double vertical) {
        int layer = layers().size() - 1;
        WidgetBinding open = topOpenPopup(layer);
        if (open != null && acceptsPointer(open, mouseX, mouseY)
                && open.widget.mouseScrolled(mouseX, mouseY, horizontal, vertical)) {
            return true;
        }
        for (UiInputOrder.Entry input : inputOrder.frontToBack()) {
            if (input.layer() != layer) {
                continue;
            }
            UiNode node = input.node();
            if (node.type() == UiNodeType.CUSTOM_WIDGET) {
                if (lastGraphics != null && layer < runtimes.size()
                        && runtimes.get(layer).lifecycle.mouseScrolled(node.requiredKey(),
                        lastGraphics, mouseX, mouseY, horizontal, vertical)) {
                    return true;
                }
                continue;
            }
            WidgetBinding binding = widgetsByNode.get(node);
            if (binding != null && binding != open && binding.widget.active
                    && binding.widget.visible && acceptsPointer(binding, mouseX, mouseY)
                    && binding.widget.mouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    private void renderOpenPopups(GuiGraphics graphics, int layer, int mouseX, int mouseY) {
        for (WidgetBinding binding : widgets) {
            if (binding.layer == layer && binding.widget instanceof OptionWidget option
                    && option.isPopupOpen()) {
                option.renderPopup(graphics, mouseX, mouseY);
            }
        }
    }

    private WidgetBinding topOpenPopup(int layer) {
        // Reverse build order makes the front-most open popup win; the active check limits this to
        // the top layer.
        for (WidgetBinding binding : widgets.reversed()) {
            if (binding.layer == layer && binding.widget.active
                    && binding.widget instanceof OptionWidget option && option.isPopupOpen()) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Closes option popups on every layer, not only the clicked one's.
     */
    private void closeOtherPopups(WidgetBinding retained) {
        for (WidgetBinding binding : widgets) {
            if (binding != retained && binding.widget instanceof OptionWidget option) {
                option.closePopup();
            }
        }
    }

    /**
     * EditBox exposes the cursor and highlighted text but not the anchor, so the anchor is derived
     * from where the highlighted text sits.
     */
    static int selectionAnchor(EditBox editBox, UiWidgetState previous) {
        return selectionAnchor(editBox.getValue(), editBox.getCursorPosition(),
                editBox.getHighlighted(), previous.cursor(), previous.selection());
    }

    /**
     * With "hello world", cursor 5 and "hello" highlighted, the left side matches and the right
     * does not, so the anchor is 0; with "abab", cursor 2 and "ab", both match and the previous
     * direction chooses 4 or 0.
     */
    static int selectionAnchor(String value, int cursor, String highlighted,
            int previousCursor, int previousSelection) {
        if (highlighted.isEmpty()) {
            return cursor;
        }
        int leftStart = cursor - highlighted.length();
        int rightEnd = cursor + highlighted.length();
        boolean left = leftStart >= 0
                && value.regionMatches(leftStart, highlighted, 0, highlighted.length());
        boolean right = rightEnd <= value.length()
                && value.regionMatches(cursor, highlighted, 0, highlighted.length());
        if (left && right) {
            // Both sides match; the direction of the previous selection picks the anchor.
            return previousSelection > previousCursor ? rightEnd : leftStart;
        }
        if (left) {
            return leftStart;
        }
        if (right) {
            return rightEnd;
        }
        // Highlighted text matching neither side puts the anchor on the cursor, leaving no
        // selection.
        return cursor;
    }

    private UiNode findTopScroll(double mouseX, double mouseY) {
        LayerView top = layers().getLast();
        return findScroll(top.tree, top.layout, mouseX, mouseY, null);
    }

    /**
     * Children are visited after the parent and overwrite the result, so the deepest scrollable
     * whose clip contains the pointer wins.
     */
    private UiNode findScroll(UiNode node, UiLayoutResult layout,
            double mouseX, double mouseY, UiNode found) {
        if (!node.modifier().visible() || !layout.allBounds().containsKey(node)
                || !layout.clip(node).contains(mouseX, mouseY)) {
            return found;
        }
        UiNode retained = isScrollable(node) ? node : found;
        for (UiNode child : node.children()) {
            retained = findScroll(child, layout, mouseX, mouseY, retained);
        }
        return retained;
    }

    /**
     * Returns the first layer whose layout contains the node and throws if none does.
     */
    private LayerView layerFor(UiNode node) {
        for (LayerView layer : layers()) {
            if (layer.layout.allBounds().containsKey(node)) {
                return layer;
            }
        }
        throw new IllegalArgumentException("Node has no layer");
    }

    /**
     * Built fresh on every call from the host's current tree and modal stack, so indexes always
     * reflect the current modal depth.
     */
    private List<LayerView> layers() {
        List<LayerView> result = new ArrayList<>();
        result.add(new LayerView(host.tree(), host.layout(), spec.window().rootSurface()));
        for (UiScreenHost.UiModalLayer modal : host.modalLayers()) {
            result.add(new LayerView(modal.tree(), modal.layout(),
                    modal.spec().window().rootSurface()));
        }
        return result;
    }

    /**
     * Runtimes are added or closed to match 1 + modal depth, and every remaining one is
     * reconfigured with the current theme each frame.
     */
    private void ensureRuntimes() {
        int needed = 1 + host.modalDepth();
        while (runtimes.size() < needed) {
            runtimes.add(new LayerRuntime());
        }
        while (runtimes.size() > needed) {
            runtimes.removeLast().lifecycle.close();
        }
        for (LayerRuntime runtime : runtimes) {
            runtime.lifecycle.configure(host.theme(), host.controller()::invalidate);
        }
    }

    /**
     * A widget already focused on the layer keeps focus; otherwise the first node marked for
     * initial focus, else the first active visible widget in build order.
     */
    private void ensureInitialFocus(int layer) {
        WidgetBinding retained = widgets.stream()
                .filter(binding -> binding.layer == layer && binding.widget.active
                        && binding.widget.isFocused()).findFirst().orElse(null);
        if (retained != null) {
            focusBinding(retained);
            return;
        }
        List<WidgetBinding> candidates = widgets.stream().filter(binding ->
                binding.layer == layer && binding.widget.active && binding.widget.visible).toList();
        if (candidates.isEmpty()) {
            return;
        }
        WidgetBinding selected = candidates.stream()
                .filter(binding -> binding.node.modifier().initialFocus()).findFirst()
                .orElse(candidates.getFirst());
        focusBinding(selected);
    }

    /**
     * Returns true only when the focused key changed and the host actually scrolled it into view;
     * a cleared focus is recorded but reveals nothing.
     */
    private boolean ensureNewFocusVisible() {
        UiKey focused = null;
        for (WidgetBinding binding : widgets) {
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

    private void rememberFocusedForManualScroll() {
        for (WidgetBinding binding : widgets) {
            if (binding.widget.isFocused()) {
                lastRevealedFocus = binding.key;
                return;
            }
        }
    }

    private void syncCustomFocus() {
        if (lastGraphics == null || runtimes.isEmpty()) {
            return;
        }
        for (int layer = 0; layer < runtimes.size(); layer++) {
            syncCustomFocus(layer);
        }
    }

    /**
     * Sends the layer's focused custom placeholder key, or null to clear, to that layer's
     * lifecycle.
     */
    private void syncCustomFocus(int layer) {
        if (lastGraphics == null || layer >= runtimes.size()) {
            return;
        }
        UiKey focus = null;
        for (WidgetBinding binding : widgets) {
            if (binding.layer == layer && binding.node.type() == UiNodeType.CUSTOM_WIDGET
                    && binding.widget.isFocused()) {
                focus = binding.key;
                break;
            }
        }
        runtimes.get(layer).lifecycle.focus(focus, lastGraphics);
    }

    /**
     * Moves vanilla focus to the active placeholder whose key the lifecycle reports as focused on
     * this layer.
     */
    private void focusCustomBinding(int layer, CustomWidgetLifecycle lifecycle) {
        lifecycle.focusedKey().flatMap(key -> widgets.stream()
                .filter(binding -> binding.layer == layer
                        && binding.key.equals(key)
                        && binding.widget.active).findFirst())
                .ifPresent(this::focusBinding);
    }

    /**
     * Exactly one widget across all layers ends up focused, with host state mirroring it; each
     * lifecycle is told its new custom focus or null.
     */
    private void focusBinding(WidgetBinding selected) {
        for (WidgetBinding binding : widgets) {
            boolean focused = binding == selected;
            binding.widget.setFocused(focused);
            host.state(binding.key).ifPresent(state -> state.focused(focused));
        }
        // AbstractWidget#setFocused does not notify the parent Screen, so retain
        // container focus explicitly.
        retainContainerFocus(this, selected.widget);
        if (lastGraphics != null) {
            for (int layer = 0; layer < runtimes.size(); layer++) {
                UiKey customFocus = layer == selected.layer
                        && selected.node.type() == UiNodeType.CUSTOM_WIDGET ? selected.key : null;
                runtimes.get(layer).lifecycle.focus(customFocus, lastGraphics);
            }
        }
    }

    static void retainContainerFocus(Screen screen, AbstractWidget selected) {
        if (screen.getFocused() != selected) {
            screen.setFocused(selected);
        }
    }

    /**
     * Two active top-layer widgets sharing a chord throw IllegalArgumentException, and since this
     * runs on each rebuild the rebuild fails with it.
     */
    private void validateActiveShortcuts(int layer) {
        Map<UiKeyChord, UiKey> active = new LinkedHashMap<>();
        for (WidgetBinding binding : widgets) {
            if (binding.layer != layer || !binding.widget.active) {
                continue;
            }
            binding.node.modifier().shortcut().ifPresent(chord -> {
                UiKey previous = active.putIfAbsent(chord, binding.key);
                if (previous != null) {
                    throw new IllegalArgumentException("Duplicate active shortcut "
                            + chord + " for '" + previous + "' and '" + binding.key + "'");
                }
            });
        }
    }

    private boolean activateKeyboardShortcut(int keyCode, int modifiers) {
        // Shortcuts are ignored while a text input is focused so typed keys are not taken as
        // commands.
        if (getFocused() instanceof EditBox || getFocused() instanceof MultiLineEditBox) {
            return false;
        }
        int layer = layers().size() - 1;
        return UiKeyboardShortcutDispatcher.dispatch(keyCode, modifiers, widgets,
                binding -> binding.layer == layer && binding.widget.active,
                binding -> binding.node.modifier().shortcut(), binding -> activate(binding.widget));
    }

    private boolean activateMouseShortcut(int button, int modifiers) {
        int layer = layers().size() - 1;
        // The first matching binding in build order is activated and its click result returned.
        for (WidgetBinding binding : widgets) {
            if (binding.layer == layer && binding.widget.active
                    && binding.node.modifier().shortcut().filter(chord ->
                    chord.matchesMouse(button, modifiers)).isPresent()) {
                return activate(binding.widget);
            }
        }
        return false;
    }

    /**
     * Activation simulates a left click at the widget centre, so a widget at x 10, width 21 is
     * clicked at 20.5.
     */
    static boolean activate(AbstractWidget widget) {
        return widget.mouseClicked(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /**
     * Starts a drag only for the left button in the 4 px strip along the right edge, or the bottom
     * edge, of the deepest scroll container under the pointer; the vertical strip is checked
     * first.
     */
    private boolean beginScrollbarDrag(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        UiNode node = findTopScroll(mouseX, mouseY);
        if (node == null) {
            return false;
        }
        LayerView layer = layerFor(node);
        UiRect viewport = layer.layout.contentBounds(node);
        UiMeasuredSize content = layer.layout.contentSize(node);
        UiNodePayload.Scroll scroll = scrollSpec(node);
        if (scroll.scrollbarPolicy() == UiScrollbarPolicy.HIDDEN) {
            return false;
        }
        UiWidgetState state = host.requiredState(node.requiredKey());
        if (scroll.vertical() && content.height() > viewport.height()
                && mouseX >= viewport.right() - 4 && mouseX < viewport.right()) {
            draggingScroll = node;
            dragVertical = true;
            dragStartPointer = mouseY;
            dragStartOffset = state.scrollOffset();
            // Applying the drag at once keeps the offset consistent with the recorded start
            // values.
            dragScrollbar(mouseX, mouseY);
            return true;
        }
        if (scroll.horizontal() && content.width() > viewport.width()
                && mouseY >= viewport.bottom() - 4 && mouseY < viewport.bottom()) {
            draggingScroll = node;
            dragVertical = false;
            dragStartPointer = mouseX;
            dragStartOffset = state.horizontalScrollOffset();
            dragScrollbar(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Thumb size is viewport² / content, clamped to 8..viewport, and pointer movement is scaled by
     * the scrollable range over the free track; viewport 100 and content 400 give thumb 25, ratio
     * 300 / 75 = 4, so 10 px moves the offset 40.
     */
    private void dragScrollbar(double mouseX, double mouseY) {
        LayerView layer = layerFor(draggingScroll);
        UiRect viewport = layer.layout.contentBounds(draggingScroll);
        UiMeasuredSize content = layer.layout.contentSize(draggingScroll);
        UiWidgetState state = host.requiredState(draggingScroll.requiredKey());
        // The axis is the one chosen when the drag began.
        boolean vertical = dragVertical;
        double current = vertical ? mouseY : mouseX;
        int viewportSize = vertical ? viewport.height() : viewport.width();
        int contentSize = vertical ? content.height() : content.width();
        int thumb = Math.min(viewportSize, Math.max(8,
                (int) Math.round((double) viewportSize * viewportSize / contentSize)));
        double ratio = (double) Math.max(0, contentSize - viewportSize)
                / Math.max(1, viewportSize - thumb);
        // The new offset is clamped to 0..content minus viewport.
        double next = Math.max(0, Math.min(contentSize - viewportSize,
                dragStartOffset + (current - dragStartPointer) * ratio));
        // Only the dragged axis changes; the other axis keeps its stored offset.
        host.scroll(draggingScroll.requiredKey(),
                vertical ? state.horizontalScrollOffset() : next,
                vertical ? next : state.scrollOffset());
        // Widgets are rebuilt so they follow the new scroll position.
        rebuildBindings(false);
    }

    private static int activeModifiers() {
        return KeybindFieldWidget.activeMouseModifiers();
    }

    private static boolean isScrollable(UiNode node) {
        return node.type() == UiNodeType.SCROLL
                || node.type() == UiNodeType.VIRTUAL_LIST
                || node.type() == UiNodeType.VIRTUAL_GRID
                || node.type() == UiNodeType.VIRTUAL_DATA_TABLE;
    }

    /**
     * Virtual list, grid and table nodes carry no Scroll payload, so a fixed one built from
     * (false, true) stands for them.
     */
    private static UiNodePayload.Scroll scrollSpec(UiNode node) {
        return node.type() == UiNodeType.SCROLL
                ? node.payload(UiNodePayload.Scroll.class)
                : new UiNodePayload.Scroll(false, true);
    }

    /**
     * A disposed screen or one already suspended cannot be suspended; init resumes the host when
     * the screen is shown again.
     */
    void suspendForChild() {
        if (disposed || suspendedForChild) {
            throw new IllegalStateException("Screen cannot be suspended");
        }
        host.suspend();
        suspendedForChild = true;
    }

    /**
     * Used when the child screen will not return here: runtimes are disposed and the owned host
     * closed, or a borrowed host's navigation abandoned.
     */
    void abandonSuspendedChild() {
        if (!suspendedForChild) {
            return;
        }
        suspendedForChild = false;
        disposeRuntime();
        if (ownsHost) {
            host.close();
        } else {
            abandonNavigation.run();
        }
    }

    void navigationDisposed() {
        disposeRuntime();
    }

    /**
     * Both steps are attempted even if the first throws, and the disposed flag makes repeat calls
     * do nothing.
     */
    private void dispose() {
        if (disposed) {
            return;
        }
        Throwable failure = null;
        try {
            disposeRuntime();
        } catch (RuntimeException | Error error) {
            failure = merge(failure, error);
        }
        if (host != null) {
            try {
                host.close();
            } catch (RuntimeException | Error error) {
                failure = merge(failure, error);
            }
        }
        rethrow(failure);
    }

    private void disposeRuntime() {
        // The flag is set before any work so a re-entrant call returns at once, and state is
        // captured before lifecycles close.
        if (disposed) {
            return;
        }
        disposed = true;
        Throwable failure = null;
        try {
            captureWidgetState();
        } catch (RuntimeException | Error error) {
            failure = merge(failure, error);
        }
        for (LayerRuntime runtime : runtimes) {
            try {
                runtime.lifecycle.close();
            } catch (RuntimeException | Error error) {
                failure = merge(failure, error);
            }
        }
        runtimes.clear();
        rethrow(failure);
    }

    private static Throwable merge(Throwable first, Throwable second) {
        if (first == null) {
            return second;
        }
        // Skipping the same throwable avoids addSuppressed rejecting self-suppression.
        if (first != second) {
            first.addSuppressed(second);
        }
        return first;
    }

    /**
     * A null failure does nothing; any failure passed in here came from catching RuntimeException
     * or Error.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }

    private static Component toggleLabel(Component label, boolean state,
            UiNodePayload.ToggleKind kind) {
        // Switches show the translated on or off word before the label; checkboxes show a literal
        // "[x] " or "[ ] " prefix.
        if (kind == UiNodePayload.ToggleKind.SWITCH) {
            return Component.empty()
                    .append(Component.translatable(state ? "options.on" : "options.off"))
                    .append(" ").append(label);
        }
        return Component.literal(state ? "[x] " : "[ ] ").append(label);
    }

    /**
     * Clip is the layout clip used for scissoring and pointer checks; layer is the index in the
     * layer numbering.
     */
    private record WidgetBinding(UiNode node, UiKey key, AbstractWidget widget,
                                 UiRect clip, int layer) {
    }

    private record LayerView(UiNode tree, UiLayoutResult layout, boolean rootSurface) {
    }

    /**
     * Tree and layout are the last ones passed to the lifecycle's update, compared by identity in
     * renderLayer.
     */
    private static final class LayerRuntime {
        private final CustomWidgetLifecycle lifecycle = new CustomWidgetLifecycle();
        private UiNode tree;
        private UiLayoutResult layout;
    }
}
