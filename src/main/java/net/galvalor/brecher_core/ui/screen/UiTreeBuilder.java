package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiNode;

/** Builds the UI tree for a controller. */
@FunctionalInterface
public interface UiTreeBuilder {
    /**
     * For model-backed specs this wraps a UiModelTreeBuilder that reads the handle's model on each
     * call.
     */
    UiNode build(UiController controller);
}
