package net.galvalor.brecher_core.ui.custom;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.layout.UiMeasureContext;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;

/** High-level callbacks wrapped into a retained keyed custom node. */
@FunctionalInterface
public interface CustomUiWidget {
    /**
     * This is the only abstract method, so a lambda can implement the interface. By default it
     * runs after the children are rendered.
     */
    void render(CustomUiContext context);

    /** Renderer content size; by default at most 64x64 within the available space. */
    default UiMeasuredSize measure(UiMeasureContext context) {
        // Each axis is capped separately. For example, an available space of 100x40 measures as
        // 64x40.
        return new UiMeasuredSize(
            Math.min(64, context.availableWidth()),
            Math.min(64, context.availableHeight())
        );
    }

    /** Optional 1:1 custom child arrangement inside the renderer bounds. */
    default List<UiRect> arrangeChildren(CustomUiLayoutContext context) {
        // By default no custom rectangles are returned. An override supplies one rectangle per
        // child, in child order.
        return List.of();
    }

    /** Called when the retained node first enters a live screen. */
    default void onAttach(CustomUiContext context) {
    }

    /** Called when a rebuild retains this widget, with the newly built replacement. */
    default void onRefresh(CustomUiWidget replacement) {
    }

    /** Runs before the node's children are rendered. */
    default void renderBeforeChildren(CustomUiContext context) {
    }

    /** Runs after the node's children; delegates to {@link #render} by default. */
    default void renderAfterChildren(CustomUiContext context) {
        // An override that does not call render() means render() is no longer invoked through this
        // path.
        render(context);
    }

    /** True when this widget can receive keyboard events. */
    default boolean focusable() {
        return false;
    }

    /** Optional focusable-widget narration. */
    default Component narration() {
        // The default narration is empty.
        return Component.empty();
    }

    default void focusChanged(CustomUiContext context, boolean focused) {
    }

    /**
     * Every input handler returns false unless it is overridden.
     */
    default boolean mouseClicked(
        CustomUiContext context,
        double mouseX,
        double mouseY,
        int button
    ) {
        return false;
    }

    default boolean mouseReleased(
        CustomUiContext context,
        double mouseX,
        double mouseY,
        int button
    ) {
        return false;
    }

    default boolean mouseDragged(
        CustomUiContext context,
        double mouseX,
        double mouseY,
        int button,
        double dragX,
        double dragY
    ) {
        return false;
    }

    default boolean mouseScrolled(
        CustomUiContext context,
        double mouseX,
        double mouseY,
        double scrollX,
        double scrollY
    ) {
        return false;
    }

    default boolean keyPressed(
        CustomUiContext context,
        int keyCode,
        int scanCode,
        int modifiers
    ) {
        return false;
    }

    default boolean keyReleased(
        CustomUiContext context,
        int keyCode,
        int scanCode,
        int modifiers
    ) {
        return false;
    }

    default boolean charTyped(
        CustomUiContext context,
        char codePoint,
        int modifiers
    ) {
        return false;
    }

    /** Called when the widget is closed; implementations release owned resources here. */
    default void onClose() {
    }
}
