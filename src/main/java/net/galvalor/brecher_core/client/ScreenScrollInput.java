package net.galvalor.brecher_core.client;

import java.util.Objects;
import java.util.Optional;

import net.galvalor.brecher_core.ui.screen.UiController;
import net.galvalor.brecher_core.ui.screen.UiScrollHandler;

/** One authoritative arbitration point for host and systemic scroll input. */
final class ScreenScrollInput {
  private ScreenScrollInput() {}

  static boolean handle(
      Optional<UiScrollHandler> handler,
      boolean blocked,
      boolean targetOwnsGesture,
      UiController controller,
      double mouseX,
      double mouseY,
      double scrollX,
      double scrollY) {
    Objects.requireNonNull(handler, "handler");
    Objects.requireNonNull(controller, "controller");
    // A blocked screen or a target that owns the gesture consumes the scroll
    // without passing it to the screen's handler.
    if (blocked || targetOwnsGesture) return true;
    return handler.isPresent() && handler.orElseThrow().onScroll(controller, mouseX, mouseY, scrollX, scrollY);
  }
}
