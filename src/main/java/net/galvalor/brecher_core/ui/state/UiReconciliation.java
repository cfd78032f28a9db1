/*
 * Immutable outcome of one reconciliation: the new state map and the keys kept, added or dropped.
 */
package net.galvalor.brecher_core.ui.state;

import java.util.Map;
import java.util.Set;

import net.galvalor.brecher_core.ui.UiKey;

public record UiReconciliation(
        Map<UiKey, UiWidgetState> states,
        Set<UiKey> retained,
        Set<UiKey> added,
        Set<UiKey> removed
) {
    /**
     * Copies make every collection unmodifiable and drop the reconciler's insertion order.
     */
    public UiReconciliation {
        states = Map.copyOf(states);
        retained = Set.copyOf(retained);
        added = Set.copyOf(added);
        removed = Set.copyOf(removed);
    }
}
