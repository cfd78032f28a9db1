/*
 * Finds the single MENU_CANVAS node in a UI tree, if there is one, with a depth-first walk, and
 * can check that the canvas size matches the menu layout's canvas size. More than one canvas, or a
 * size mismatch, raises IllegalArgumentException.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.Optional;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;

public final class UiMenuCanvasValidator {
    private UiMenuCanvasValidator() {}

    public static Optional<UiNode> optionalCanvas(UiNode tree) {
        // A one-element array lets the recursive visit record its find without returning a value.
        UiNode[] found = new UiNode[] { null };
        visit(tree, found);
        return Optional.ofNullable(found[0]);
    }

    public static Optional<UiNode> optionalCanvas(UiNode tree, UiMenuLayout layout) {
        Objects.requireNonNull(layout, "layout");
        Optional<UiNode> canvas = optionalCanvas(tree);
        canvas.ifPresent(node -> {
            UiNodePayload.MenuCanvas size = node.payload(UiNodePayload.MenuCanvas.class);
            // Example: a 176x166 canvas checked against a 176x222 layout fails, and the message
            // names both sizes.
            if (size.width() != layout.canvasWidth() || size.height() != layout.canvasHeight()) {
                throw new IllegalArgumentException(
                        "menuCanvas is " + size.width() + "x" + size.height()
                                + " but the shared menu layout is "
                                + layout.canvasWidth() + "x" + layout.canvasHeight());
            }
        });
        return canvas;
    }

    private static void visit(UiNode node, UiNode[] found) {
        if (node.type() == UiNodeType.MENU_CANVAS) {
            // The walk continues after the first find, so a second canvas anywhere in the tree is
            // reported rather than ignored.
            if (found[0] != null) {
                throw new IllegalArgumentException("Menu screen contains multiple menuCanvas nodes");
            }
            found[0] = node;
        }
        node.children().forEach(child -> visit(child, found));
    }
}
