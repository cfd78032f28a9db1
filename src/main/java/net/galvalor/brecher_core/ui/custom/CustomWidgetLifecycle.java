/*
 * Keeps one live CustomUiWidget per keyed custom-widget node across layout passes, and routes
 * rendering, pointer and keyboard input to those widgets. update walks the tree and closes widgets
 * whose keys vanished. It refreshes same-class widgets in place and attaches new ones only when
 * they are laid out, then drops focus or capture that no longer apply. Focus and pointer capture
 * are shared state read by every dispatch method and by context, so update should run before
 * render or input for a frame. Widget failures are collected, with later ones suppressed onto the
 * first, and rethrown once the state is consistent.
 */
package net.galvalor.brecher_core.ui.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.layout.UiLayoutResult;
import net.galvalor.brecher_core.ui.layout.UiRect;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

public final class CustomWidgetLifecycle implements AutoCloseable {
    /**
     * Selects which render hook render calls: the one before the node's children are drawn or the
     * one after.
     */
    public enum RenderPhase {
        BEFORE_CHILDREN,
        AFTER_CHILDREN
    }

    /**
     * Insertion order follows the pre-order tree walk in update; pointer dispatch walks it
     * backwards.
     */
    private final Map<UiKey, Entry> entries = new LinkedHashMap<>();
    /**
     * Key of the widget receiving key and char events, or null; cleared when its entry goes away,
     * is disabled or stops being focusable.
     */
    private UiKey focused;
    /**
     * Widget and button that took a press; drags with that button and its release go to this
     * widget even outside its bounds.
     */
    private Capture captured;
    private UiTheme theme = UiThemes.RIFT_DARK;
    /**
     * Handed to every context; stays a no-op until configure runs.
     */
    private Runnable invalidation = () -> {
    };

    public void configure(UiTheme theme, Runnable invalidation) {
        this.theme = Objects.requireNonNull(theme, "theme");
        this.invalidation = Objects.requireNonNull(invalidation, "invalidation");
    }

    public void update(UiNode tree, UiLayoutResult layout, UiGraphics graphics) {
        Map<UiKey, UiNode> customNodes = new LinkedHashMap<>();
        collect(tree, customNodes);
        // Snapshot of the old entries, so removed and replaced keys can still be looked up while
        // next is built.
        Map<UiKey, Entry> previous = new LinkedHashMap<>(entries);
        Map<UiKey, Entry> next = new LinkedHashMap<>();
        Set<UiKey> removed = new LinkedHashSet<>(previous.keySet());
        removed.removeAll(customNodes.keySet());
        // Widget callback failures are gathered here so one throwing widget does not stop the
        // others from being closed or attached.
        Throwable failure = null;
        for (UiKey key : removed) {
            if (key.equals(focused)) {
                focused = null;
            }
            if (captured != null && key.equals(captured.key)) {
                captured = null;
            }
            failure = close(previous.get(key), failure);
        }

        for (Map.Entry<UiKey, UiNode> customNode : customNodes.entrySet()) {
            UiKey key = customNode.getKey();
            UiNode node = customNode.getValue();
            Entry existing = previous.get(key);
            // A node missing from the layout is kept only if it already had a widget; it then gets
            // empty rects and present false, so hit never matches it.
            boolean present = layout.allBounds().containsKey(node);
            if (existing == null && !present) {
                continue;
            }
            CustomUiWidget replacement = node.payload(UiNodePayload.Custom.class).widget();
            UiRect bounds = present ? layout.bounds(node) : UiRect.EMPTY;
            UiRect clip = present ? layout.clip(node) : UiRect.EMPTY;
            // A widget of the same class keeps its instance and is refreshed from the new one.
            if (existing != null && existing.widget.getClass() == replacement.getClass()) {
                // The same instance has nothing new to copy, so onRefresh runs only when a new
                // instance of the same class arrives.
                if (existing.widget != replacement) {
                    try {
                        existing.widget.onRefresh(replacement);
                    } catch (RuntimeException | Error thrown) {
                        failure = addFailure(failure, thrown);
                    }
                }
                next.put(key, new Entry(existing.widget, bounds, clip, node.modifier().enabled(), present));
                continue;
            }
            // The widget class changed, so the old instance is closed. Its focus and capture are
            // dropped first, so focusing the key again reaches the replacement. A replacement is
            // attached only if the node is laid out; otherwise the key disappears.
            if (existing != null) {
                if (key.equals(focused)) {
                    focused = null;
                }
                if (captured != null && key.equals(captured.key)) {
                    captured = null;
                }
                failure = close(existing, failure);
            }
            if (present) {
                Entry nextEntry = new Entry(replacement, bounds, clip, node.modifier().enabled(), present);
                next.put(key, nextEntry);
                try {
                    // onAttach gets a context with frame 0, partial tick 0 and the mouse at 0,0,
                    // as focus callbacks do.
                    replacement.onAttach(context(key, nextEntry, graphics, 0L, 0F, 0D, 0D));
                } catch (RuntimeException | Error thrown) {
                    failure = addFailure(failure, thrown);
                }
            }
        }

        entries.clear();
        entries.putAll(next);
        // Focus is rechecked against the new entries: for example, a focused widget that is now
        // disabled receives focusChanged(false) through focus(null).
        if (focused != null) {
            Entry entry = entries.get(focused);
            if (entry == null || !entry.present || !entry.enabled || !entry.widget.focusable()) {
                try {
                    focus(null, graphics);
                } catch (RuntimeException | Error thrown) {
                    failure = addFailure(failure, thrown);
                }
            }
        }
        // Capture is dropped without sending any release to the widget.
        if (captured != null) {
            Entry entry = entries.get(captured.key);
            if (entry == null || !entry.present || !entry.enabled) {
                captured = null;
            }
        }
        // Runs only after entries is replaced, so the lifecycle stays consistent even when a
        // callback failed.
        throwFailure(failure);
    }

    public void render(
            UiKey key,
            RenderPhase phase,
            UiGraphics graphics,
            long frame,
            float partialTick,
            double mouseX,
            double mouseY) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return;
        }
        // The clip is popped in finally, so a throwing widget does not leave the graphics clip
        // stack unbalanced.
        graphics.pushClip(entry.clip);
        try {
            CustomUiContext context = context(key, entry, graphics, frame, partialTick, mouseX, mouseY);
            if (phase == RenderPhase.BEFORE_CHILDREN) {
                entry.widget.renderBeforeChildren(context);
            } else {
                entry.widget.renderAfterChildren(context);
            }
        } finally {
            graphics.popClip();
        }
    }

    /**
     * Returns whether the key is focused after the call; repeating the current key is a no-op that
     * returns true, or false for null.
     */
    public boolean focus(UiKey key, UiGraphics graphics) {
        if (Objects.equals(focused, key)) {
            return key != null;
        }
        UiKey previous = focused;
        // focused is switched before the old widget hears focusChanged(false), so its context
        // already reports it as unfocused.
        focused = key;
        if (previous != null && entries.containsKey(previous)) {
            Entry entry = entries.get(previous);
            entry.widget.focusChanged(context(previous, entry, graphics, 0L, 0F, 0D, 0D), false);
        }
        if (key != null && entries.containsKey(key) && entries.get(key).enabled && entries.get(key).widget.focusable()) {
            Entry entry = entries.get(key);
            entry.widget.focusChanged(context(key, entry, graphics, 0L, 0F, 0D, 0D), true);
            return true;
        }
        // An unknown, disabled or unfocusable key clears focus rather than keeping the previous
        // one.
        focused = null;
        return false;
    }

    /**
     * Tries widgets from topmost down; the first that consumes the click ends the walk.
     */
    public boolean mouseClicked(UiGraphics graphics, double x, double y, int button) {
        for (Map.Entry<UiKey, Entry> mapEntry : reverseEntries()) {
            if (mouseClicked(mapEntry.getKey(), graphics, x, y, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseClicked(UiKey key, UiGraphics graphics, double x, double y, int button) {
        Entry entry = entries.get(key);
        if (entry == null || !entry.enabled || !hit(entry, x, y)) {
            return false;
        }
        // A click the widget declines leaves focus and capture unchanged.
        if (!entry.widget.mouseClicked(context(key, entry, graphics, 0L, 0F, x, y), x, y, button)) {
            return false;
        }
        if (entry.widget.focusable()) {
            focus(key, graphics);
        }
        // Capture is set even for unfocusable widgets, so their drags keep reaching them.
        captured = new Capture(key, button);
        return true;
    }

    public boolean mouseReleased(UiGraphics graphics, double x, double y, int button) {
        Capture active = captured;
        // A release of a button other than the captured one keeps the capture and goes to
        // whichever widget is under the pointer.
        if (active != null && active.button != button) {
            return pointer(graphics, x, y, (ignored, hovered, context) ->
                    hovered.widget.mouseReleased(context, x, y, button));
        }
        captured = null;
        UiKey key = active == null ? null : active.key;
        Entry entry = key == null ? null : entries.get(key);
        // The captured widget gets the release wherever the pointer is, and the event counts as
        // handled whatever the widget returns; if its entry is gone, the release falls back to
        // hit-testing.
        if (entry != null) {
            entry.widget.mouseReleased(context(key, entry, graphics, 0L, 0F, x, y), x, y, button);
            return true;
        }
        return pointer(graphics, x, y, (ignored, hovered, context) ->
                hovered.widget.mouseReleased(context, x, y, button));
    }

    public boolean mouseDragged(
            UiGraphics graphics,
            double x,
            double y,
            int button,
            double dragX,
            double dragY) {
        Capture active = captured;
        // Drags with the captured button bypass hit-testing; any other button goes through
        // pointer.
        Entry entry = active != null && active.button == button ? entries.get(active.key) : null;
        if (entry != null) {
            entry.widget.mouseDragged(context(active.key, entry, graphics, 0L, 0F, x, y), x, y, button, dragX, dragY);
            return true;
        }
        return pointer(graphics, x, y, (key, hovered, context) ->
                hovered.widget.mouseDragged(context, x, y, button, dragX, dragY));
    }

    public boolean mouseScrolled(UiGraphics graphics, double x, double y, double scrollX, double scrollY) {
        return pointer(graphics, x, y, (key, entry, context) ->
                entry.widget.mouseScrolled(context, x, y, scrollX, scrollY));
    }

    public boolean mouseScrolled(
            UiKey key,
            UiGraphics graphics,
            double x,
            double y,
            double scrollX,
            double scrollY) {
        Entry entry = entries.get(key);
        // Only the given key is tried, still subject to enabled and the hit test.
        return entry != null && entry.enabled && hit(entry, x, y) && entry.widget.mouseScrolled(
                context(key, entry, graphics, 0L, 0F, x, y), x, y, scrollX, scrollY);
    }

    public boolean keyPressed(UiGraphics graphics, int keyCode, int scanCode, int modifiers) {
        return focused(graphics, (entry, context) ->
                entry.widget.keyPressed(context, keyCode, scanCode, modifiers));
    }

    public boolean keyReleased(UiGraphics graphics, int keyCode, int scanCode, int modifiers) {
        return focused(graphics, (entry, context) ->
                entry.widget.keyReleased(context, keyCode, scanCode, modifiers));
    }

    public boolean charTyped(UiGraphics graphics, char codePoint, int modifiers) {
        return focused(graphics, (entry, context) ->
                entry.widget.charTyped(context, codePoint, modifiers));
    }

    public int size() {
        return entries.size();
    }

    public Optional<UiKey> focusedKey() {
        return Optional.ofNullable(focused);
    }

    @Override
    public void close() {
        // Entries are copied and all state cleared before any onClose runs, so a callback that
        // calls back into this lifecycle finds no widgets.
        List<Entry> closing = List.copyOf(entries.values());
        entries.clear();
        focused = null;
        captured = null;
        Throwable failure = null;
        for (Entry entry : closing) {
            failure = close(entry, failure);
        }
        throwFailure(failure);
    }

    private boolean pointer(UiGraphics graphics, double x, double y, PointerEvent event) {
        for (Map.Entry<UiKey, Entry> mapEntry : reverseEntries()) {
            Entry entry = mapEntry.getValue();
            if (entry.enabled && hit(entry, x, y) && event.invoke(
                    mapEntry.getKey(),
                    entry,
                    context(mapEntry.getKey(), entry, graphics, 0L, 0F, x, y))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hit(Entry entry, double x, double y) {
        // A point must lie inside both the layout bounds and the clip, and a node without layout
        // never hits.
        return entry.present && entry.bounds.contains(x, y) && entry.clip.contains(x, y);
    }

    private boolean focused(UiGraphics graphics, FocusEvent event) {
        // Key events reach only an enabled focused widget.
        Entry entry = focused == null ? null : entries.get(focused);
        return entry != null && entry.enabled && event.invoke(
                entry,
                context(focused, entry, graphics, 0L, 0F, 0D, 0D));
    }

    // Last-registered widgets first, so pointer events reach the topmost widget.
    private List<Map.Entry<UiKey, Entry>> reverseEntries() {
        // The view is over a fresh copy, so handlers may change entries during the walk.
        return new ArrayList<>(entries.entrySet()).reversed();
    }

    private static Throwable close(Entry entry, Throwable failure) {
        try {
            entry.widget.onClose();
            return failure;
        } catch (RuntimeException | Error thrown) {
            return addFailure(failure, thrown);
        }
    }

    /**
     * The first failure is the one rethrown and later ones become suppressed; the identity check
     * avoids adding a throwable to itself, which addSuppressed rejects.
     */
    private static Throwable addFailure(Throwable failure, Throwable thrown) {
        if (failure == null) {
            return thrown;
        }
        if (failure != thrown) {
            failure.addSuppressed(thrown);
        }
        return failure;
    }

    /**
     * Null does nothing; only RuntimeException and Error are ever collected, so these two cases
     * cover every failure.
     */
    private static void throwFailure(Throwable failure) {
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }

    /**
     * For a duplicate key, the later node replaces the earlier one in the map but keeps the
     * earlier position.
     */
    private static void collect(UiNode node, Map<UiKey, UiNode> target) {
        if (node.type() == UiNodeType.CUSTOM_WIDGET) {
            target.put(node.requiredKey(), node);
        }
        node.children().forEach(child -> collect(child, target));
    }

    private CustomUiContext context(
            UiKey key,
            Entry entry,
            UiGraphics graphics,
            long frame,
            float partialTick,
            double mouseX,
            double mouseY) {
        // The focused flag is computed on each call, so it reflects focus at the moment of
        // dispatch.
        return new CustomUiContext(
                key,
                entry.bounds,
                entry.clip,
                graphics,
                frame,
                partialTick,
                mouseX,
                mouseY,
                key.equals(focused),
                theme,
                invalidation);
    }

    /**
     * enabled comes from the node modifier; present is false for a kept widget whose node had no
     * layout bounds.
     */
    private record Entry(CustomUiWidget widget, UiRect bounds, UiRect clip, boolean enabled, boolean present) {
    }

    private record Capture(UiKey key, int button) {
    }

    @FunctionalInterface
    private interface PointerEvent {
        /**
         * Returns whether the handler consumed the event, which stops the walk in pointer.
         */
        boolean invoke(UiKey key, Entry entry, CustomUiContext context);
    }

    @FunctionalInterface
    private interface FocusEvent {
        boolean invoke(Entry entry, CustomUiContext context);
    }
}
