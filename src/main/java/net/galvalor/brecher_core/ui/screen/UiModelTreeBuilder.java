/*
 * Builds a node tree from a controller and a model value.
 */
package net.galvalor.brecher_core.ui.screen;

import net.galvalor.brecher_core.ui.UiNode;

@FunctionalInterface
public interface UiModelTreeBuilder<T> {
	UiNode build(UiController controller, T model);
}
