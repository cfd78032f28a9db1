/*
 * Walks a UiNode tree depth first and records each keyed node in an insertion-ordered map, failing
 * on the first repeated key. The HUD variant also rejects any interactive node. Both entry points
 * share visit and return an unmodifiable copy of the index.
 */
package net.galvalor.brecher_core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

/** Checks key uniqueness (and HUD interactivity) in a tree and returns an immutable keyed-node index. */
public final class UiTreeValidator {
    private UiTreeValidator() {
    }

    public static Map<UiKey, UiNode> validate(UiNode root) {
        Map<UiKey, UiNode> keyed = new LinkedHashMap<>();
        visit(root, "root", keyed, false);
        return Map.copyOf(keyed);
    }

    public static Map<UiKey, UiNode> validateHud(UiNode root) {
        Map<UiKey, UiNode> keyed = new LinkedHashMap<>();
        visit(root, "root", keyed, true);
        return Map.copyOf(keyed);
    }

    private static void visit(
        UiNode node,
        String path,
        Map<UiKey, UiNode> keyed,
        boolean hud
    ) {
        // This check runs before the key is recorded, so an interactive HUD node fails on
        // interactivity even if its key is also a duplicate.
        if (hud && node.interactive()) {
            throw new IllegalArgumentException(
                "HUD tree contains screen-only interactive node "
                    + node.type() + " at " + path
            );
        }
        node.key().ifPresent(key -> {
            // putIfAbsent keeps the first node seen under a key. The second node with that key
            // raises the error, and the message gives that second node's path.
            UiNode previous = keyed.putIfAbsent(key, node);
            if (previous != null) {
                throw new IllegalArgumentException(
                    "Duplicate UiKey '" + key + "' at " + path
                        + "; keys must be unique within a tree"
                );
            }
        });
        for (int index = 0; index < node.children().size(); index++) {
            // Each level adds one segment built from the parent's type and the child index. For
            // example, the second child under a root of type X gets the path root/X[1].
            visit(
                node.children().get(index),
                path + "/" + node.type() + "[" + index + "]",
                keyed,
                hud
            );
        }
    }
}
