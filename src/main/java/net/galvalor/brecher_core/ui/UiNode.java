/*
 * Builds immutable nodes of a UI tree, each pairing a UiNodeType with a matching payload, an
 * optional UiKey, a UiModifier and an ordered child list. The private constructor enforces the
 * per-type rules: payload shape, child counts, stable and unique child keys, table cell counts, a
 * selectable list's selection and adaptive arrangement keys. A bad tree therefore fails when
 * build() runs, with IllegalArgumentException. Nodes are created through builder(type, payload)
 * and Builder.build(). Every with-style helper copies the node through toBuilder() and rebuilds
 * it, so each derived node is validated again.
 */
package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/** Immutable UI node. */
public final class UiNode {
    private final UiNodeType type;
    private final UiKey key;
    private final UiModifier modifier;
    private final List<UiNode> children;
    private final UiNodePayload payload;

    private UiNode(Builder builder) {
        type = builder.type;
        key = builder.key;
        modifier = builder.modifier;
        // List.copyOf takes a snapshot, so adding children to the Builder after build() leaves
        // this node unchanged; children() hands out this same unmodifiable list.
        children = List.copyOf(builder.children);
        payload = builder.payload;
        // The key check runs before the payload check, so a stateful node with no key and a wrong
        // payload reports the missing key first.
        if (type.stateful() && key == null) {
            throw new IllegalArgumentException(type + " nodes require a stable UiKey");
        }
        if (!type.container() && !children.isEmpty()) {
            throw new IllegalArgumentException(type + " cannot have children");
        }
        // Must stay ahead of the payload casts below: once the payload is proven to match the
        // type, the casts for ADAPTIVE, TABLE, VIRTUAL_DATA_TABLE and SELECTABLE_LIST cannot throw
        // ClassCastException.
        validatePayload(type, payload);
        if (type == UiNodeType.SCROLL && children.size() != 1) {
            throw new IllegalArgumentException("SCROLL requires one child");
        }
        if (type == UiNodeType.FORM_FIELD && children.size() != 1) {
            throw new IllegalArgumentException("FORM_FIELD requires one control child");
        }
        if (type == UiNodeType.SPLIT_PANE && children.size() != 2) {
            throw new IllegalArgumentException("SPLIT_PANE requires two children");
        }
        if (type == UiNodeType.ADAPTIVE) {
            validateAdaptiveChildren((UiNodePayload.Adaptive) payload, children);
        }
        if (type == UiNodeType.VIRTUAL_LIST
                || type == UiNodeType.VIRTUAL_GRID
                || type == UiNodeType.VIRTUAL_DATA_TABLE) {
            // Virtual types only need each child keyed and unique; the key set returned here is
            // not used.
            validateUniqueChildKeys(type + " items", children);
        }
        if (type == UiNodeType.TABLE) {
            validateTableRows(((UiNodePayload.Table) payload).columns().size(), children);
        }
        // Cells are counted against the virtualized payload's tableColumns rather than a Table
        // payload's columns.
        if (type == UiNodeType.VIRTUAL_DATA_TABLE) {
            validateTableRows(((UiNodePayload.Virtualized) payload).tableColumns().size(), children);
        }
        if (type == UiNodeType.SELECTABLE_LIST) {
            validateSelectableList((UiNodePayload.SelectableList) payload, children);
        }
        // MENU_CANVAS needs a key whatever its type reports from stateful().
        if (type == UiNodeType.MENU_CANVAS && key == null) {
            throw new IllegalArgumentException("MENU_CANVAS requires a stable UiKey");
        }
    }

    public static Builder builder(UiNodeType type, UiNodePayload payload) {
        return new Builder(type, payload);
    }

    /**
     * Carries over the key, modifier and children but keeps type and payload fixed; to change
     * those, start from builder(). Building the copy runs every constructor check again.
     */
    public Builder toBuilder() {
        return new Builder(type, payload).key(key).modifier(this.modifier).children(this.children);
    }

    public UiNodeType type() {
        return type;
    }

    public Optional<UiKey> key() {
        return Optional.ofNullable(key);
    }

    /**
     * For callers that need a key; an unkeyed node throws IllegalStateException instead of
     * returning an empty Optional.
     */
    public UiKey requiredKey() {
        if (key == null) {
            throw new IllegalStateException(type + " has no key");
        }
        return key;
    }

    public UiModifier modifier() {
        return modifier;
    }

    public List<UiNode> children() {
        return this.children;
    }

    public UiNodePayload payload() {
        return this.payload;
    }

    public boolean interactive() {
        // && binds tighter than ||, so a CUSTOM_WIDGET counts as interactive only when its widget
        // reports focusable. The Custom cast cannot fail because validatePayload demands a Custom
        // payload for that type.
        return type.interactive()
                || type == UiNodeType.CUSTOM_WIDGET && payload(UiNodePayload.Custom.class).widget().focusable();
    }

    /**
     * Gives typed access to the payload, throwing IllegalStateException with the type name when
     * the requested class does not match.
     */
    public <T extends UiNodePayload> T payload(Class<T> payloadType) {
        if (!payloadType.isInstance(payload)) {
            throw new IllegalStateException(type + " payload is not " + payloadType.getSimpleName());
        }
        return payloadType.cast(payload);
    }

    public UiNode withModifier(UiModifier value) {
        return toBuilder().modifier(value).build();
    }

    public UiNode mapModifier(UnaryOperator<UiModifier.Builder> change) {
        // The function gets a builder preloaded with the current modifier and can change any
        // fields. The built result goes through withModifier, so the whole node is rebuilt and
        // validated. A null function throws NullPointerException.
        return withModifier(Objects.requireNonNull(change, "change").apply(modifier.toBuilder()).build());
    }

    public UiNode withKey(UiKey value) {
        // Rejects null, so this helper cannot strip a key, although Builder.key accepts null.
        return toBuilder().key(Objects.requireNonNull(value, "key")).build();
    }

    public UiNode grow(float weight) {
        // Changes only the grow weight of the current size constraints. For example, grow(2F)
        // keeps any existing minimum and maximum and sets the weight to 2.
        return mapModifier(b -> b.size(modifier.size().withGrow(weight)));
    }

    public UiNode grow() {
        return grow(1F);
    }

    public UiNode size(UiSizeConstraints value) {
        return mapModifier(b -> b.size(value));
    }

    public UiNode tone(UiTone value) {
        return mapModifier(b -> b.tone(value));
    }

    public UiNode textScale(double value) {
        return mapModifier(b -> b.textScale(value));
    }

    public UiNode padding(UiSpacing value) {
        return mapModifier(b -> b.padding(value));
    }

    public UiNode padding(UiInsets value) {
        return mapModifier(b -> b.padding(value));
    }

    public UiNode margin(UiSpacing value) {
        return mapModifier(b -> b.margin(value));
    }

    public UiNode margin(UiInsets value) {
        return mapModifier(b -> b.margin(value));
    }

    public UiNode gap(UiSpacing value) {
        return mapModifier(b -> b.gap(value));
    }

    public UiNode gap(int value) {
        return mapModifier(b -> b.gap(value));
    }

    public UiNode align(UiAlignment.Horizontal horizontal, UiAlignment.Vertical vertical) {
        return mapModifier(b -> b.align(horizontal, vertical));
    }

    public UiNode enabled(boolean value) {
        return mapModifier(b -> b.enabled(value));
    }

    public UiNode visible(boolean value) {
        return mapModifier(b -> b.visible(value));
    }

    public UiNode tooltip(UiTooltip value) {
        return mapModifier(b -> b.tooltip(value));
    }

    public UiNode tooltip(Component value) {
        return mapModifier(b -> b.tooltip(value));
    }

    public UiNode tooltip(String value) {
        return mapModifier(b -> b.tooltip(value));
    }

    public UiNode narration(Component value) {
        return mapModifier(b -> b.narration(value));
    }

    public UiNode narration(String value) {
        return mapModifier(b -> b.narration(value));
    }

    public UiNode shortcut(UiKeyChord value) {
        return mapModifier(b -> b.shortcut(value));
    }

    /**
     * Only ever sets initial focus to true; clearing it needs mapModifier.
     */
    public UiNode initialFocus() {
        return mapModifier(b -> b.initialFocus(true));
    }

    public UiNode tabOrder(int value) {
        return mapModifier(b -> b.tabOrder(value));
    }

    public UiNode controlSize(UiControlSize value) {
        return mapModifier(b -> b.controlSize(value));
    }

    public UiNode controlHeight(int value) {
        return mapModifier(b -> b.controlHeight(value));
    }

    /**
     * Collects the parts of a node. Type and payload are fixed and non-null from the start, and
     * children are appended in call order. Each build() call makes a new validated node from the
     * current state, so one builder can produce several nodes.
     */
    public static final class Builder {
        private final UiNodeType type;
        private final UiNodePayload payload;
        /**
         * Null by default, which is allowed only for types that need no key.
         */
        private UiKey key;
        /**
         * Starts from the shared default modifier, so an unmodified node carries
         * UiModifier.DEFAULT.
         */
        private UiModifier modifier = UiModifier.DEFAULT;
        private final List<UiNode> children = new ArrayList<>();

        private Builder(UiNodeType type, UiNodePayload payload) {
            this.type = Objects.requireNonNull(type, "type");
            this.payload = Objects.requireNonNull(payload, "payload");
        }

        public Builder key(UiKey value) {
            key = value;
            return this;
        }

        public Builder modifier(UiModifier value) {
            modifier = Objects.requireNonNull(value, "modifier");
            return this;
        }

        public Builder child(UiNode value) {
            // A null child throws at once. The same node added twice is accepted here, but keyed
            // container types then reject it as a duplicate key.
            children.add(Objects.requireNonNull(value, "child"));
            return this;
        }

        public Builder children(List<UiNode> values) {
            // Appends to any children already added rather than replacing them. If a null element
            // appears partway, the earlier elements stay added.
            values.forEach(this::child);
            return this;
        }

        public UiNode build() {
            return new UiNode(this);
        }
    }

    /**
     * An exhaustive switch over every UiNodeType, which must cover any new enum constant to
     * compile. Types that share a payload class are told apart by a flag or kind. For example, a
     * Text payload with heading() true is valid only for HEADING and is rejected for TEXT.
     */
    private static void validatePayload(UiNodeType type, UiNodePayload payload) {
        boolean valid = switch (type) {
            case ROW -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.ROW;
            case COLUMN -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.COLUMN;
            case STACK -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.STACK;
            case PANEL -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.PANEL;
            case PAGE -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.PAGE;
            case SECTION -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.SECTION;
            case TOOLBAR -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.TOOLBAR;
            case SPLIT_PANE -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.SPLIT_PANE;
            case LIST -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.LIST;
            case TABLE_ROW -> payload instanceof UiNodePayload.Container c && c.kind() == UiNodePayload.ContainerKind.TABLE_ROW;
            case FLOW -> payload instanceof UiNodePayload.Flow;
            case FORM -> payload instanceof UiNodePayload.Form;
            case FORM_FIELD -> payload instanceof UiNodePayload.FormField;
            case GRID -> payload instanceof UiNodePayload.Grid;
            case TABLE -> payload instanceof UiNodePayload.Table;
            case SCROLL -> payload instanceof UiNodePayload.Scroll;
            case ADAPTIVE -> payload instanceof UiNodePayload.Adaptive;
            case VIRTUAL_LIST -> payload instanceof UiNodePayload.Virtualized v && v.kind() == UiNodePayload.VirtualKind.LIST;
            case VIRTUAL_GRID -> payload instanceof UiNodePayload.Virtualized v && v.kind() == UiNodePayload.VirtualKind.GRID;
            case VIRTUAL_DATA_TABLE -> payload instanceof UiNodePayload.Virtualized v && v.kind() == UiNodePayload.VirtualKind.DATA_TABLE;
            case TEXT -> payload instanceof UiNodePayload.Text t && !t.heading();
            case HEADING -> payload instanceof UiNodePayload.Text t && t.heading();
            case DIVIDER -> payload instanceof UiNodePayload.Divider;
            case SPACER -> payload instanceof UiNodePayload.Empty;
            case BADGE -> payload instanceof UiNodePayload.Badge;
            case PROGRESS -> payload instanceof UiNodePayload.Progress;
            case METER -> payload instanceof UiNodePayload.Meter;
            case STATUS_ROW -> payload instanceof UiNodePayload.StatusRow;
            case IMAGE -> payload instanceof UiNodePayload.Image;
            case ICON -> payload instanceof UiNodePayload.Icon;
            case THEME_ICON -> payload instanceof UiNodePayload.ThemeIcon;
            case ITEM -> payload instanceof UiNodePayload.Item i && !i.decorativeSlot();
            case ITEM_SLOT -> payload instanceof UiNodePayload.Item i && i.decorativeSlot();
            case CUSTOM_WIDGET -> payload instanceof UiNodePayload.Custom;
            // BUTTON needs a non-icon-only payload with no icon, while ICON_BUTTON only needs
            // iconOnly(). A Button payload with an icon set and iconOnly() false matches neither
            // type.
            case BUTTON -> payload instanceof UiNodePayload.Button b && !b.iconOnly() && b.icon() == null;
            case ICON_BUTTON -> payload instanceof UiNodePayload.Button b && b.iconOnly();
            case ACTION_SURFACE -> payload instanceof UiNodePayload.ActionSurface;
            case SELECTABLE_CARD -> payload instanceof UiNodePayload.SelectableCard;
            case CHECKBOX -> payload instanceof UiNodePayload.Toggle t && t.kind() == UiNodePayload.ToggleKind.CHECKBOX;
            case TOGGLE -> payload instanceof UiNodePayload.Toggle t && t.kind() == UiNodePayload.ToggleKind.SWITCH;
            case RADIO_GROUP -> payload instanceof UiNodePayload.RadioGroup;
            case SELECT -> payload instanceof UiNodePayload.Select;
            case SLIDER -> payload instanceof UiNodePayload.Slider;
            case TEXT_FIELD -> payload instanceof UiNodePayload.TextInput i && i.kind() == UiNodePayload.InputKind.TEXT_FIELD;
            case TEXT_AREA -> payload instanceof UiNodePayload.TextInput i && i.kind() == UiNodePayload.InputKind.TEXT_AREA;
            case NUMBER_FIELD -> payload instanceof UiNodePayload.NumericInput;
            case KEYBIND_FIELD -> payload instanceof UiNodePayload.KeybindInput;
            case TABS -> payload instanceof UiNodePayload.Tabs;
            case SELECTABLE_LIST -> payload instanceof UiNodePayload.SelectableList;
            case MENU_CANVAS -> payload instanceof UiNodePayload.MenuCanvas;
        };
        if (!valid) {
            throw new IllegalArgumentException(
                    type + " cannot use payload " + payload.getClass().getSimpleName());
        }
    }

    /**
     * A selectable list must have at least one row, every row keyed and unique, and its selected
     * value equal to one row key's value. With rows keyed a and b and selected set to c, the check
     * below throws.
     */
    private static void validateSelectableList(UiNodePayload.SelectableList payload, List<UiNode> children) {
        if (children.isEmpty()) {
            throw new IllegalArgumentException("SELECTABLE_LIST requires at least one row");
        }
        Set<UiKey> keys = validateUniqueChildKeys("Selectable list rows", children);
        // Compares the selection against each key's value(), not against the UiKey object itself.
        if (keys.stream().noneMatch(key -> key.value().equals(payload.selected()))) {
            throw new IllegalArgumentException("Selectable list selection is not a row key: " + payload.selected());
        }
    }

    /**
     * Each child must be a TABLE_ROW whose cell count equals the declared columns. For example, 3
     * columns and a row with 2 cells throws "Table row has 2 cells but the table declares 3
     * columns". A table with no rows passes.
     */
    private static void validateTableRows(int columns, List<UiNode> children) {
        for (UiNode row : children) {
            if (row.type() != UiNodeType.TABLE_ROW) {
                throw new IllegalArgumentException("Tables require TABLE_ROW children");
            }
            if (row.children().size() != columns) {
                throw new IllegalArgumentException("Table row has " + row.children().size()
                        + " cells but the table declares " + columns + " columns");
            }
        }
    }

    /**
     * The owner text names the children in both error messages and is lowercased in the duplicate
     * one. Returns an unmodifiable copy of the keys for callers that check membership.
     */
    private static Set<UiKey> validateUniqueChildKeys(String owner, List<UiNode> children) {
        LinkedHashSet<UiKey> keys = new LinkedHashSet<>();
        for (UiNode child : children) {
            UiKey key = child.key().orElseThrow(() -> new IllegalArgumentException(owner + " require stable keys"));
            // LinkedHashSet.add returns false for a key already seen, so the first repeated key is
            // the one reported.
            if (!keys.add(key)) {
                throw new IllegalArgumentException("Duplicate " + owner.toLowerCase() + " key: " + key);
            }
        }
        return Set.copyOf(keys);
    }

    /**
     * Every child must have a unique key. Each arrangement, meaning the fallback, every
     * viewport-class entry and every breakpoint entry, may then name only those keys.
     */
    private static void validateAdaptiveChildren(
            UiNodePayload.Adaptive payload,
            List<UiNode> children) {
        LinkedHashSet<UiKey> keys = new LinkedHashSet<>();
        for (UiNode child : children) {
            UiKey key = child.key().orElseThrow(() ->
                    new IllegalArgumentException("ADAPTIVE canonical children require stable keys"));
            if (!keys.add(key)) {
                throw new IllegalArgumentException("Duplicate adaptive child key: " + key);
            }
        }
        ArrayList<UiAdaptiveArrangement> arrangements = new ArrayList<>();
        arrangements.add(payload.spec().fallback());
        arrangements.addAll(payload.spec().viewportClasses().values());
        arrangements.addAll(payload.spec().breakpoints().values());
        for (UiAdaptiveArrangement arrangement : arrangements) {
            // Only checks that listed keys exist. Children left out of an arrangement's order or
            // spans are not rejected here.
            if (!keys.containsAll(arrangement.order()) || !keys.containsAll(arrangement.spans().keySet())) {
                throw new IllegalArgumentException("Adaptive order and span keys must reference canonical children");
            }
            // A SPLIT arrangement anywhere in the spec requires the node to have exactly two
            // children in total.
            if (arrangement.kind() == UiAdaptiveArrangement.Kind.SPLIT && children.size() != 2) {
                throw new IllegalArgumentException("Adaptive split arrangements require exactly two children");
            }
        }
    }
}
