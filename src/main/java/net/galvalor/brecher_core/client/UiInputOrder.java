/*
 * Collects nodes with their layer in the order they are added and returns them reversed, so input
 * checks the last-added (front-most) entry first.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.List;

import net.galvalor.brecher_core.ui.UiNode;

final class UiInputOrder {
    private final List<Entry> entries = new ArrayList<>();

    void clear() {
        entries.clear();
    }

    void add(UiNode node, int layer) {
        entries.add(new Entry(node, layer));
    }

    List<Entry> frontToBack() {
        // A reversed view of the live list, so later add or clear calls show through it.
        return entries.reversed();
    }

    record Entry(UiNode node, int layer) {
    }
}
