/*
 * Holds per-widget state that outlives a tree rebuild: focus, a text draft with caret and
 * selection, scroll offsets, selected id, toggle, dropdown, slider value, key chord and capture
 * flag. A state is built from a node by from, then refreshed by synchronize, which copies the
 * authored value for the node's payload kind, or by synchronizePreservingInputDraft, which keeps
 * typed text. Setters reject null strings and non-finite numbers and keep caret and selection
 * inside the text.
 */
package net.galvalor.brecher_core.ui.state;

import java.util.Objects;
import java.util.Optional;

import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiKeyChord;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;

/// Mutable retained state for a stateful widget key and type.
public final class UiWidgetState {
    private final UiKey key;
    private final UiNodeType type;
    private boolean focused;
    private String text = "";
    private int cursor;
    private int selection;
    private double scrollOffset;
    private double horizontalScrollOffset;
    private String selectedId = "";
    private boolean toggled;
    private boolean dropdownOpen;
    private double sliderValue;
    private Optional<UiKeyChord> keyChord = Optional.empty();
    private boolean capturing;
    /**
     * Whole values up to this magnitude print as plain integers in formatNumeric; larger ones fall
     * back to Double.toString.
     */
    private static final double SAFE_INTEGER_MAGNITUDE = 9_007_199_254_740_992D;

    private UiWidgetState(UiKey key, UiNodeType type) { this.key = key; this.type = type; }

    public static UiWidgetState from(UiNode node) {
        UiWidgetState state = new UiWidgetState(node.requiredKey(), node.type());
        state.synchronize(node);
        // Caret and selection start collapsed at the end of the initial text, so "abc" gives
        // cursor 3 and selection 3; this is set here because text() only lowers them from 0.
        state.cursor = state.text.length();
        state.selection = state.cursor;
        return state;
    }

    public void synchronize(UiNode node) {
        // Key and type are fixed at construction, so a node with another key or type is rejected
        // rather than overwriting this state.
        if (!key.equals(node.requiredKey()) || type != node.type()) {
            throw new IllegalArgumentException("State identity mismatch");
        }
        // Only the field for the payload kind is overwritten; scroll offsets, focus and other
        // fields keep their values, and unhandled payloads change nothing.
        switch (node.payload()) {
            case UiNodePayload.TextInput input -> text(input.value());
            case UiNodePayload.Toggle toggle -> toggled = toggle.selected();
            case UiNodePayload.SelectableCard card -> toggled = card.selected();
            case UiNodePayload.Tabs tabs -> selectedId = tabs.selected();
            case UiNodePayload.RadioGroup radio -> selectedId = radio.selected();
            case UiNodePayload.Select select -> selectedId = select.selected();
            case UiNodePayload.SelectableList list -> selectedId = list.selected();
            case UiNodePayload.Slider slider -> sliderValue = slider.value();
            case UiNodePayload.NumericInput number -> {
                // A draft that parses to exactly the model value keeps its spelling, so "1.50"
                // survives a value of 1.5; unparsable or non-finite drafts give NaN and are always
                // replaced, so "abc" with value 2 becomes "2".
                double draft = parseNumeric(text);
                if (Double.isNaN(draft) || Double.compare(draft, number.value()) != 0) {
                    text(formatNumeric(number.value()));
                }
            }
            case UiNodePayload.KeybindInput keybind -> keyChord = keybind.value();
            default -> {}
        }
        // A disabled or hidden widget loses focus, open dropdown and key capture, but keeps its
        // values.
        if (!node.modifier().enabled() || !node.modifier().visible()) {
            focused = false;
            dropdownOpen = false;
            capturing = false;
        }
    }

    /// Applies a new authored node but restores the previous draft, caret and
    /// selection for text and numeric inputs.
    void synchronizePreservingInputDraft(UiNode node) {
        boolean input = node.payload() instanceof UiNodePayload.TextInput
                || node.payload() instanceof UiNodePayload.NumericInput;
        if (!input) {
            synchronize(node);
            return;
        }
        // synchronize still runs first so the identity check and the disabled or hidden reset
        // apply; only text, caret and selection are restored afterwards.
        String retainedText = text;
        int retainedCursor = cursor;
        int retainedSelection = selection;
        synchronize(node);
        text = retainedText;
        cursor = clamp(retainedCursor, text.length());
        selection = clamp(retainedSelection, text.length());
    }

    public UiKey key() { return key; }
    public UiNodeType type() { return type; }
    public boolean focused() { return focused; }
    public String text() { return text; }
    public int cursor() { return cursor; }
    public int selection() { return selection; }
    public double scrollOffset() { return scrollOffset; }
    public double horizontalScrollOffset() { return horizontalScrollOffset; }
    public String selectedId() { return selectedId; }
    public String selectedTab() { return selectedId; }
    public boolean toggled() { return toggled; }
    public boolean dropdownOpen() { return dropdownOpen; }
    public double sliderValue() { return sliderValue; }
    public Optional<UiKeyChord> keyChord() { return keyChord; }
    public boolean capturing() { return capturing; }

    public void focused(boolean value) { focused = value; }
    public void text(String value) {
        text = Objects.requireNonNull(value, "text");
        // Caret and selection are only pulled down to the new length, never moved forward; both
        // are already non-negative because every other writer clamps them.
        cursor = Math.min(cursor, text.length());
        selection = Math.min(selection, text.length());
    }
    public void selection(int cursor, int selection) {
        this.cursor = clamp(cursor, text.length());
        this.selection = clamp(selection, text.length());
    }
    public void scrollOffset(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Scroll offset must be finite");
        // Negative offsets become 0; no upper bound is applied here.
        scrollOffset = Math.max(0.0, value);
    }
    public void horizontalScrollOffset(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Scroll offset must be finite");
        horizontalScrollOffset = Math.max(0.0, value);
    }
    public void selectedId(String value) { selectedId = Objects.requireNonNull(value, "selectedId"); }
    /// Alias of selectedId(String) for tab widgets.
    public void selectedTab(String value) { selectedId(value); }
    public void toggled(boolean value) { toggled = value; }
    public void dropdownOpen(boolean value) { dropdownOpen = value; }
    public void sliderValue(double value) { if (!Double.isFinite(value)) throw new IllegalArgumentException("Slider value must be finite"); sliderValue = value; }
    public void keyChord(Optional<UiKeyChord> value) { keyChord = Objects.requireNonNull(value, "keyChord"); }
    public void capturing(boolean value) { capturing = value; }
    private static int clamp(int value, int max) { return Math.max(0, Math.min(value, max)); }

    /// Formats whole doubles without suffixes while round-tripping fractions.
    public static String formatNumeric(double value) {
        // 3.0 prints "3" and -0.0 prints "0", while 2.5 stays "2.5" and 1e20, past the bound,
        // prints "1.0E20".
        return value == Math.rint(value)
                && Math.abs(value) <= SAFE_INTEGER_MAGNITUDE
                ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * Maps parse failures and infinities alike to NaN, so synchronize treats both as an invalid
     * draft.
     */
    private static double parseNumeric(String value) {
        try {
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : Double.NaN;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }
}
