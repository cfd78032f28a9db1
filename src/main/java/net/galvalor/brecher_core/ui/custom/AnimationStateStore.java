/*
 * Caches one state object per pair of node key and subject id, created lazily from a supplier on
 * first lookup. Entries stay until they are removed one at a time, per node, or all at once.
 */
package net.galvalor.brecher_core.ui.custom;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.galvalor.brecher_core.ui.UiKey;

/** Lifetime-scoped state table for animated renderers. */
public final class AnimationStateStore<T> {
    private final Map<StateKey, T> states = new HashMap<>();

    public T getOrCreate(UiKey nodeKey, UUID subjectId, Supplier<T> factory) {
        // The factory runs only when the pair is absent. If it returns null, nothing is stored and
        // the next call runs it again.
        return states.computeIfAbsent(
            new StateKey(nodeKey, subjectId),
            ignored -> factory.get()
        );
    }

    public void remove(UiKey nodeKey, UUID subjectId) {
        states.remove(new StateKey(nodeKey, subjectId));
    }

    public void removeNode(UiKey nodeKey) {
        // Drops the entries for every subject under this node key in one pass.
        states.keySet().removeIf(key -> key.nodeKey.equals(nodeKey));
    }

    public int size() { return states.size(); }

    public void clear() { states.clear(); }

    private record StateKey(UiKey nodeKey, UUID subjectId) {
    }
}
