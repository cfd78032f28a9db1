package net.galvalor.brecher_core.ui.screen;

/** Wheel callback. Return {@code true} only when it consumed the event. */
@FunctionalInterface
public interface UiScrollHandler {
    /** Handles a pointer-targeted wheel delta. */
    boolean onScroll(UiController controller, double mouseX, double mouseY,
                     double scrollX, double scrollY);
}
