/*
 * Gives each stateful node in a new tree the state held under the same key before, so state
 * follows widget identity rather than tree position. The public entry points differ only in how a
 * reused state is synced to its new node: fully, keeping text and numeric drafts, or not at all.
 */
package net.galvalor.brecher_core.ui.state;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiTreeValidator;

/// Creates retained state by stable widget identity instead of traversal position.
public final class UiReconciler {
    public UiReconciliation reconcile(UiNode nextTree, Map<UiKey, UiWidgetState> previousStates) {
        return reconcile(nextTree, previousStates, Synchronization.ALL);
    }

    /// Preserves text/numeric drafts across a model refresh while still syncing
    /// committed model values and all non-text retained state.
    public UiReconciliation reconcileModelRefresh(UiNode nextTree, Map<UiKey, UiWidgetState> previousStates) {
        return reconcile(nextTree, previousStates, Synchronization.PRESERVE_INPUT_DRAFTS);
    }

    /// Retains state for matching keys and types as-is, without synchronizing
    /// it to the new tree.
    public UiReconciliation reconcileStructure(UiNode nextTree, Map<UiKey, UiWidgetState> previousStates) {
        return reconcile(nextTree, previousStates, Synchronization.NONE);
    }

    private enum Synchronization { NONE, PRESERVE_INPUT_DRAFTS, ALL }

    private UiReconciliation reconcile(
            UiNode nextTree,
            Map<UiKey, UiWidgetState> previousStates,
            Synchronization synchronization
    ) {
        Map<UiKey, UiNode> nextNodes = UiTreeValidator.validate(nextTree);
        Map<UiKey, UiWidgetState> states = new LinkedHashMap<>();
        Set<UiKey> retained = new LinkedHashSet<>();
        Set<UiKey> added = new LinkedHashSet<>();
        nextNodes.forEach((key, node) -> {
            if (!node.type().stateful()) return;
            UiWidgetState previous = previousStates.get(key);
            // A key whose type changed gets a fresh state and counts as added, not removed:
            // previous {a: TextInput, b: Toggle} with next a TextInput, b another stateful type
            // and c new gives retained {a}, added {b, c}, removed {}.
            if (previous != null && previous.type() == node.type()) {
                switch (synchronization) {
                    case PRESERVE_INPUT_DRAFTS -> previous.synchronizePreservingInputDraft(node);
                    case ALL -> previous.synchronize(node);
                    case NONE -> {}
                }
                // Retained states are the caller's own objects, changed in place by the switch
                // above, not copies.
                states.put(key, previous);
                retained.add(key);
            } else {
                states.put(key, UiWidgetState.from(node));
                added.add(key);
            }
        });
        // Removed keys are those that had state but are now absent or belong to a node type that
        // is not stateful.
        Set<UiKey> removed = new LinkedHashSet<>(previousStates.keySet());
        removed.removeAll(states.keySet());
        return new UiReconciliation(states, retained, added, removed);
    }
}
