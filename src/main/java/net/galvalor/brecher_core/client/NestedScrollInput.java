/*
 * Routes a mouse-wheel event to the scrollable nodes of a laid-out UI tree. handle collects the
 * scrollable nodes on the hit path under the pointer through findDeepestPath and tries them from
 * innermost outward. The first node whose offset actually changes is scrolled through the host,
 * afterScroll runs, and the result reports the event as handled. If no node on the path moves, a
 * plain vertical wheel falls back to the vertically scrollable containers in the body of the
 * deepest page under the pointer. Result.targeted still reports whether any candidate existed when
 * nothing moved.
 */
package net.galvalor.brecher_core.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiMeasuredSize;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.screen.UiScreenHost;
import net.galvalor.brecher_core.ui.state.UiWidgetState;

/** Deterministic scroll routing from the pointer upward to every scrollable ancestor. */
final class NestedScrollInput {
  /**
   * Offset change per unit of wheel delta: a scrollY of 1.0 moves the offset by 14 layout units.
   */
  private static final double STEP = 14.0;
  private NestedScrollInput() {}

  static Result handle(
      UiNode tree,
      UiLayoutResult layout,
      UiScreenHost host,
      double mouseX,
      double mouseY,
      double scrollX,
      double scrollY,
      boolean shiftDown,
      Runnable afterScroll) {
    Objects.requireNonNull(tree, "tree");
    Objects.requireNonNull(layout, "layout");
    Objects.requireNonNull(host, "host");
    Objects.requireNonNull(afterScroll, "afterScroll");
    // targets is ordered root to deepest, so the reversed loop gives the innermost scroller the
    // first chance; an outer ancestor moves only once every inner one is at its limit for this
    // direction.
    var targets = targets(tree, layout, mouseX, mouseY);
    for (var target : targets.reversed()) {
      if (scroll(target, layout, host, scrollX, scrollY, shiftDown, afterScroll))
        return new Result(true, true);
    }

    // Page body fallback: for a plain vertical wheel, try the vertically
    // scrollable containers in the body of the deepest page under the pointer
    // that were not already on the hit path.
    var additional = pageBodyTargets(tree, layout, mouseX, mouseY, scrollX, scrollY, shiftDown);
    for (var target : additional) {
      // Nodes on the hit path were already tried above and are skipped here, so a container at its
      // limit is not tried twice.
      if (!targets.contains(target)
          && scroll(target, layout, host, scrollX, scrollY, shiftDown, afterScroll))
        return new Result(true, true);
    }
    // targeted is true when at least one candidate existed, even though every candidate was
    // already at its limit.
    return new Result(false, !targets.isEmpty() || !additional.isEmpty());
  }

  static List<UiNode> targets(UiNode tree, UiLayoutResult layout, double mouseX, double mouseY) {
    // findDeepestPath returns the scrollable nodes on the root-to-deepest hit path.
    return List.copyOf(findDeepestPath(tree, layout, mouseX, mouseY));
  }

  private static boolean scroll(
      UiNode target,
      UiLayoutResult layout,
      UiScreenHost host,
      double scrollX,
      double scrollY,
      boolean shiftDown,
      Runnable afterScroll) {
    var state = host.requiredState(target.requiredKey());
    var content = layout.contentSize(target);
    var bounds = layout.contentBounds(target);
    var spec = scrollSpec(target);
    // The horizontal axis is used only for nodes that scroll horizontally, and then when the event
    // carries horizontal motion, Shift is held, or the node cannot scroll vertically; a
    // horizontal-only SCROLL thus turns a plain vertical wheel into horizontal movement.
    boolean horizontal = spec.horizontal() && (scrollX != 0.0 || shiftDown || !spec.vertical());
    // The horizontal branch uses this delta, which prefers scrollX; the vertical branch reads
    // scrollY directly.
    double delta = scrollX != 0.0 ? scrollX : scrollY;
    if (horizontal) {
      // The limit is content minus viewport, floored at 0: content 300 in bounds 100 gives 200, so
      // an offset of 195 with delta -1 becomes 209 and is clamped to 200.
      double maximum = Math.max(0, content.width() - bounds.width());
      double next = clamp(state.horizontalScrollOffset() - delta * STEP, maximum);
      // Equal offsets mean the node is at its limit; returning false lets the caller pass the
      // scroll on to the next candidate.
      if (next != state.horizontalScrollOffset()) {
        // The offset on the other axis is passed through unchanged.
        host.scroll(target.requiredKey(), next, state.scrollOffset());
        afterScroll.run();
        return true;
      }
    } else if (spec.vertical()) {
      double maximum = Math.max(0, content.height() - bounds.height());
      double next = clamp(state.scrollOffset() - scrollY * STEP, maximum);
      if (next != state.scrollOffset()) {
        host.scroll(target.requiredKey(), state.horizontalScrollOffset(), next);
        afterScroll.run();
        return true;
      }
    }
    return false;
  }

  /** Collects the vertically scrollable descendants of the body of the deepest page under the pointer. */
  private static List<UiNode> pageBodyTargets(
      UiNode tree,
      UiLayoutResult layout,
      double mouseX,
      double mouseY,
      double scrollX,
      double scrollY,
      boolean shiftDown) {
    // The fallback applies only to a pure vertical wheel with Shift up; any horizontal component
    // or Shift yields no extra targets.
    if (scrollY == 0.0 || scrollX != 0.0 || shiftDown) return List.of();
    var deepestPath = findDeepestNodePath(tree, layout, mouseX, mouseY);
    // Locate the deepest page in the hit path rather than assuming a fixed
    // position in the tree.
    var page =
        deepestPath.reversed().stream().filter(node -> node.type() == UiNodeType.PAGE).findFirst().orElse(null);
    // A page without children has no body; the fallback is then a no-op.
    if (page == null || page.children().isEmpty()) return List.of();
    // With two or more children the body is the second child, otherwise the only one.
    var body = page.children().size() == 1 ? page.children().getFirst() : page.children().get(1);
    var candidates = new ArrayList<UiNode>();
    // Pre-order walk, so a container is added before its nested containers.
    collectVerticalScrolls(body, layout, candidates);
    // Prefer bodies horizontally containing the pointer, then the largest area.
    candidates.sort(
        Comparator.comparing(
                (UiNode node) -> horizontallyContains(layout.contentBounds(node), mouseX))
            .reversed()
            .thenComparing(Comparator.comparingLong((UiNode node) -> area(layout.contentBounds(node))).reversed()));
    return List.copyOf(candidates);
  }

  private static void collectVerticalScrolls(UiNode node, UiLayoutResult layout, List<UiNode> result) {
    // A hidden node or one absent from the layout prunes its whole subtree.
    if (!node.modifier().visible() || !layout.allBounds().containsKey(node)) return;
    if (isScrollable(node) && scrollSpec(node).vertical()) result.add(node);
    node.children().forEach(child -> collectVerticalScrolls(child, layout, result));
  }

  private static boolean horizontallyContains(UiRect bounds, double x) {
    return x >= bounds.x() && x < bounds.right();
  }

  private static long area(UiRect bounds) {
    // Multiplying in long keeps large widths times heights from overflowing int.
    return (long) bounds.width() * bounds.height();
  }

  /**
   * Returns only the scrollable nodes along the chosen branch, root first; a node that is hidden,
   * unlaid-out or whose clip misses the pointer contributes nothing, nor do its descendants.
   */
  private static List<UiNode> findDeepestPath(UiNode node, UiLayoutResult layout, double mouseX, double mouseY) {
    if (!node.modifier().visible() || !layout.allBounds().containsKey(node) || !layout.clip(node).contains(mouseX, mouseY))
      return List.of();
    // Siblings are ranked by the depth of their hit path, as in findDeepestNodePath; on a tie
    // the later sibling, drawn on top, wins.
    List<UiNode> bestChild = List.of();
    int bestDepth = 0;
    for (var child : node.children()) {
      // Depth counts every hit node, not just scrollables, so a deep non-scrollable branch can
      // beat a shallow branch that holds a scroller.
      int depth = findDeepestNodePath(child, layout, mouseX, mouseY).size();
      if (depth >= bestDepth) {
        bestDepth = depth;
        bestChild = findDeepestPath(child, layout, mouseX, mouseY);
      }
    }
    // Non-scrollable nodes are transparent: the chosen child's scrollers are passed up unchanged.
    if (!isScrollable(node)) return bestChild;
    var result = new ArrayList<UiNode>(bestChild.size() + 1);
    result.add(node);
    result.addAll(bestChild);
    return result;
  }

  /**
   * Returns every hit node on the longest root-to-leaf chain under the pointer; the >= comparison
   * lets a later sibling win ties.
   */
  private static List<UiNode> findDeepestNodePath(UiNode node, UiLayoutResult layout, double mouseX, double mouseY) {
    if (!node.modifier().visible() || !layout.allBounds().containsKey(node) || !layout.clip(node).contains(mouseX, mouseY))
      return List.of();
    List<UiNode> bestChild = List.of();
    for (var child : node.children()) {
      var candidate = findDeepestNodePath(child, layout, mouseX, mouseY);
      if (candidate.size() >= bestChild.size()) bestChild = candidate;
    }
    var result = new ArrayList<UiNode>(bestChild.size() + 1);
    result.add(node);
    result.addAll(bestChild);
    return result;
  }

  private static double clamp(double value, double maximum) {
    // Clamps into [0, maximum]; both callers pass a maximum already floored at 0.
    return Math.max(0, Math.min(maximum, value));
  }

  private static boolean isScrollable(UiNode node) {
    return node.type() == UiNodeType.SCROLL
        || node.type() == UiNodeType.VIRTUAL_LIST
        || node.type() == UiNodeType.VIRTUAL_GRID
        || node.type() == UiNodeType.VIRTUAL_DATA_TABLE;
  }

  /**
   * Only SCROLL nodes carry a Scroll payload; the virtual list, grid and table types get a fixed
   * Scroll(false, true) built here.
   */
  private static UiNodePayload.Scroll scrollSpec(UiNode node) {
    return node.type() == UiNodeType.SCROLL
        ? node.payload(UiNodePayload.Scroll.class)
        : new UiNodePayload.Scroll(false, true);
  }

  /**
   * handled means some node's offset changed; targeted means at least one candidate was found.
   */
  record Result(boolean handled, boolean targeted) {
  }
}
