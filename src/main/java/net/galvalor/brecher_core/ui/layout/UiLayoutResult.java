/*
 * Holds the outcome of one layout pass as per-node maps that compare nodes by reference. The
 * constructor copies every map, and each row list, into unmodifiable identity maps, so later
 * changes to the caller's maps do not appear here. The bounds map also serves as the membership
 * set: lookups for nodes missing from it throw IllegalArgumentException, while the other maps are
 * optional and fall back to defaults.
 */
package net.galvalor.brecher_core.ui.layout;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.galvalor.brecher_core.ui.UiNode;

/** Immutable region assignments produced by one layout pass. */
public final class UiLayoutResult {
    private final Map<UiNode, UiRect> bounds;
    private final Map<UiNode, UiRect> contentBounds;
    private final Map<UiNode, UiRect> clips;
    private final Map<UiNode, UiMeasuredSize> contentSizes;
    private final Map<UiNode, UiScrollPosition> scrollPositions;
    private final Map<UiNode, List<Integer>> virtualRowOffsets;
    private final Map<UiNode, List<Integer>> virtualRowExtents;

    UiLayoutResult(
            Map<UiNode, UiRect> bounds,
            Map<UiNode, UiRect> contentBounds,
            Map<UiNode, UiRect> clips,
            Map<UiNode, UiMeasuredSize> contentSizes,
            Map<UiNode, UiScrollPosition> scrollPositions,
            Map<UiNode, List<Integer>> virtualRowOffsets,
            Map<UiNode, List<Integer>> virtualRowExtents) {
        this.bounds = immutableIdentityCopy(bounds);
        this.contentBounds = immutableIdentityCopy(contentBounds);
        this.clips = immutableIdentityCopy(clips);
        this.contentSizes = immutableIdentityCopy(contentSizes);
        this.scrollPositions = immutableIdentityCopy(scrollPositions);
        this.virtualRowOffsets = immutableIdentityListCopy(virtualRowOffsets);
        this.virtualRowExtents = immutableIdentityListCopy(virtualRowExtents);
    }

    /**
     * Throws for a node outside this layout rather than returning null.
     */
    public UiRect bounds(UiNode node) {
        UiRect result = bounds.get(node);
        if (result == null) {
            throw new IllegalArgumentException("Node is not part of this layout");
        }
        return result;
    }

    /**
     * Unlike bounds, a node with no clip entry, even a foreign one, yields UiRect.EMPTY without
     * throwing.
     */
    public UiRect clip(UiNode node) {
        return clips.getOrDefault(node, UiRect.EMPTY);
    }

    public UiRect contentBounds(UiNode node) {
        UiRect result = contentBounds.get(node);
        if (result == null) {
            throw new IllegalArgumentException("Node is not part of this layout");
        }
        return result;
    }

    /**
     * Falls back to the node's bounds size when no content size was recorded; because it goes
     * through bounds, a foreign node still throws.
     */
    public UiMeasuredSize contentSize(UiNode node) {
        return contentSizes.getOrDefault(node, new UiMeasuredSize(
                bounds(node).width(), bounds(node).height()));
    }

    /**
     * A laid-out node with no stored offset gets ZERO, while a node missing from bounds throws.
     */
    public UiScrollPosition scrollPosition(UiNode node) {
        if (!bounds.containsKey(node)) {
            throw new IllegalArgumentException("Node is not part of this layout");
        }
        return scrollPositions.getOrDefault(node, UiScrollPosition.ZERO);
    }

    /**
     * Uses the same membership rule; a node with no entry gets an immutable empty list.
     */
    public java.util.List<Integer> virtualRowOffsets(UiNode node) {
        if (!bounds.containsKey(node)) {
            throw new IllegalArgumentException("Node is not part of this layout");
        }
        return virtualRowOffsets.getOrDefault(node, java.util.List.of());
    }

    public java.util.List<Integer> virtualRowExtents(UiNode node) {
        if (!bounds.containsKey(node)) {
            throw new IllegalArgumentException("Node is not part of this layout");
        }
        return virtualRowExtents.getOrDefault(node, java.util.List.of());
    }

    /**
     * Returns the unmodifiable identity map itself, so containsKey on the result compares by
     * reference.
     */
    public Map<UiNode, UiRect> allBounds() {
        return bounds;
    }

    /**
     * putAll copies references into a new IdentityHashMap; the values themselves are shared with
     * the source.
     */
    private static <V> Map<UiNode, V> immutableIdentityCopy(Map<UiNode, V> source) {
        IdentityHashMap<UiNode, V> copy = new IdentityHashMap<>();
        copy.putAll(source);
        return Collections.unmodifiableMap(copy);
    }

    private static Map<UiNode, java.util.List<Integer>> immutableIdentityListCopy(
            Map<UiNode, java.util.List<Integer>> source) {
        IdentityHashMap<UiNode, java.util.List<Integer>> copy = new IdentityHashMap<>();
        // List.copyOf makes each list immutable and throws NullPointerException on a null list or
        // a null element.
        source.forEach((node, values) -> copy.put(node, java.util.List.copyOf(values)));
        return Collections.unmodifiableMap(copy);
    }
}
