/*
 * Pairs a container's bounds and theme with its children and their measured sizes. Both lists are
 * copied, so the record's lists cannot change after construction.
 */
package net.galvalor.brecher_core.ui.custom;

import java.util.List;
import java.util.Objects;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.theme.UiTheme;

/** Immutable child-measurement snapshot used by a container renderer. */
public record CustomUiLayoutContext(
    UiRect bounds,
    List<UiNode> children,
    List<UiMeasuredSize> measuredChildren,
    UiTheme theme
) {
    public CustomUiLayoutContext {
        Objects.requireNonNull(bounds, "bounds");
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        measuredChildren = List.copyOf(
            Objects.requireNonNull(measuredChildren, "measuredChildren")
        );
        Objects.requireNonNull(theme, "theme");
        // Lists pair by index: measuredChildren.get(i) is the size of children.get(i). For
        // example, three children need exactly three measurements.
        if (children.size() != measuredChildren.size()) {
            throw new IllegalArgumentException(
                "Custom layout children and measurements must have equal sizes"
            );
        }
    }
}
