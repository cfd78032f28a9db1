/*
 * Defines the typed data each UI node carries, as a sealed family of records plus a few small
 * enums. Each record's constructor rejects null or out-of-range arguments with
 * NullPointerException or IllegalArgumentException, so any instance that exists has already passed
 * its checks. Component, ItemStack, option and list arguments are copied on the way in, and the
 * Component and ItemStack accessors hand back fresh copies on the way out. Callbacks such as
 * Runnable, Consumer and DoubleFunction are stored as given and never invoked here. Three private
 * static helpers at the end hold the copying and choice checks that several records share.
 */
package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_core.ui.custom.CustomUiWidget;

/**
 * Sealed, and every permitted type is a nested record, so a switch over a payload can cover all
 * cases without a default branch; a new payload must be added both to this list and as a record
 * below.
 */
public sealed interface UiNodePayload
        permits UiNodePayload.Empty,
                UiNodePayload.Container,
                UiNodePayload.Flow,
                UiNodePayload.Form,
                UiNodePayload.FormField,
                UiNodePayload.Scroll,
                UiNodePayload.Adaptive,
                UiNodePayload.Grid,
                UiNodePayload.Table,
                UiNodePayload.Virtualized,
                UiNodePayload.Text,
                UiNodePayload.Divider,
                UiNodePayload.Badge,
                UiNodePayload.Progress,
                UiNodePayload.Meter,
                UiNodePayload.StatusRow,
                UiNodePayload.Image,
                UiNodePayload.Icon,
                UiNodePayload.ThemeIcon,
                UiNodePayload.Item,
                UiNodePayload.Custom,
                UiNodePayload.Button,
                UiNodePayload.ActionSurface,
                UiNodePayload.SelectableCard,
                UiNodePayload.Toggle,
                UiNodePayload.RadioGroup,
                UiNodePayload.Select,
                UiNodePayload.Slider,
                UiNodePayload.TextInput,
                UiNodePayload.Tabs,
                UiNodePayload.NumericInput,
                UiNodePayload.KeybindInput,
                UiNodePayload.SelectableList,
                UiNodePayload.MenuCanvas {
    enum ContainerKind {
        ROW,
        COLUMN,
        STACK,
        PANEL,
        PAGE,
        SECTION,
        TOOLBAR,
        FORM,
        SPLIT_PANE,
        LIST,
        TABLE_ROW
    }

    /**
     * Shared by Text and Button, which both pair it with a maxLines count.
     */
    enum TextOverflow {
        WRAP,
        ELLIPSIS,
        CLIP
    }

    enum InputKind {
        TEXT_FIELD,
        TEXT_AREA
    }

    enum ToggleKind {
        CHECKBOX,
        SWITCH
    }

    enum ImageScale {
        FIT,
        FILL,
        STRETCH,
        ORIGINAL
    }

    /**
     * The Grid factories pair FIXED with a real column count and AUTO_FIT with a real minimum cell
     * width, filling the other field with a value that merely passes validation.
     */
    enum GridMode {
        FIXED,
        AUTO_FIT
    }

    record Empty() implements UiNodePayload {
        /**
         * The record has no components, so all Empty instances are equal; INSTANCE lets callers
         * reuse one object instead of allocating.
         */
        public static final Empty INSTANCE = new Empty();
    }

    record Container(ContainerKind kind, double splitRatio, UiOrientation orientation) implements UiNodePayload {
        public Container {
            Objects.requireNonNull(kind, "kind");
            // The ratio is checked for every kind, not only SPLIT_PANE, so each caller must pass a
            // value strictly inside (0, 1); NaN and infinities fail isFinite before the
            // comparisons run.
            if (!Double.isFinite(splitRatio) || splitRatio <= 0.0 || splitRatio >= 1.0) {
                throw new IllegalArgumentException("Split ratio must be finite and between zero and one");
            }
            Objects.requireNonNull(orientation, "orientation");
        }

        /**
         * Defaults to an even 0.5 split and horizontal orientation, which satisfies the ratio
         * check.
         */
        public Container(ContainerKind kind) {
            this(kind, 0.5, UiOrientation.HORIZONTAL);
        }

        public Container(ContainerKind kind, double splitRatio) {
            this(kind, splitRatio, UiOrientation.HORIZONTAL);
        }
    }

    record Flow(UiFlowSpec spec) implements UiNodePayload {
        public Flow {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record Form(UiFormSpec spec) implements UiNodePayload {
        public Form {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record FormField(UiFormFieldSpec spec) implements UiNodePayload {
        public FormField {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record Scroll(boolean horizontal, boolean vertical, UiScrollbarPolicy scrollbarPolicy) implements UiNodePayload {
        public Scroll {
            // A scroll with neither axis enabled is rejected.
            if (!horizontal && !vertical) {
                throw new IllegalArgumentException("Scroll needs at least one axis");
            }
            Objects.requireNonNull(scrollbarPolicy, "scrollbarPolicy");
        }

        /**
         * Defaults the scrollbar policy to AUTO.
         */
        public Scroll(boolean horizontal, boolean vertical) {
            this(horizontal, vertical, UiScrollbarPolicy.AUTO);
        }
    }

    record Adaptive(UiAdaptiveSpec spec) implements UiNodePayload {
        public Adaptive {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record Grid(GridMode mode, int columns, int minimumCellWidth, List<Integer> spans) implements UiNodePayload {
        public Grid {
            Objects.requireNonNull(mode, "mode");
            if (columns < 1) {
                throw new IllegalArgumentException("Grid must have at least one column");
            }
            if (minimumCellWidth < 1) {
                throw new IllegalArgumentException("Minimum cell width must be positive");
            }
            // Spans are copied into an unmodifiable list before they are checked, so later edits
            // to the caller's list cannot change this grid; List.copyOf throws
            // NullPointerException on a null span.
            spans = List.copyOf(Objects.requireNonNull(spans, "spans"));
            if (spans.stream().anyMatch(span -> span == null || span < 1)) {
                throw new IllegalArgumentException("Grid spans must be positive");
            }
        }

        public static Grid fixed(int columns, List<Integer> spans) {
            // Passes 1 as the minimum cell width, the smallest value the constructor accepts.
            return new Grid(GridMode.FIXED, columns, 1, spans);
        }

        public static Grid autoFit(int minimumCellWidth, List<Integer> spans) {
            // Passes Integer.MAX_VALUE as the column count, which clears the at-least-one check;
            // e.g. autoFit(48, List.of(1, 2)) yields AUTO_FIT, columns 2147483647, minimum width
            // 48.
            return new Grid(GridMode.AUTO_FIT, Integer.MAX_VALUE, minimumCellWidth, spans);
        }
    }

    record Table(List<UiTableColumn> columns) implements UiNodePayload {
        public Table {
            // Columns are copied first, then an empty table is rejected.
            columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("Table needs at least one column");
            }
        }
    }

    enum VirtualKind {
        LIST,
        GRID,
        DATA_TABLE
    }

    record Virtualized(
            VirtualKind kind,
            UiVirtualExtentMode extentMode,
            int estimatedExtent,
            int overscan,
            int columns,
            int minimumCellWidth,
            List<UiTableColumn> tableColumns) implements UiNodePayload {
        /**
         * Package-private shorthand that sets the extent mode to FIXED, the only mode every kind
         * accepts.
         */
        Virtualized(VirtualKind kind, int estimatedExtent, int overscan, int columns, int minimumCellWidth, List<UiTableColumn> tableColumns) {
            this(kind, UiVirtualExtentMode.FIXED, estimatedExtent, overscan, columns, minimumCellWidth, tableColumns);
        }

        public Virtualized {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(extentMode, "extentMode");
            if (estimatedExtent < 1) {
                throw new IllegalArgumentException("Estimated extent must be positive");
            }
            // Overscan runs from 0 to 64, both ends inclusive.
            if (overscan < 0 || overscan > 64) {
                throw new IllegalArgumentException("Overscan must be between 0 and 64");
            }
            // Columns and minimum cell width must be positive for every kind, so LIST and
            // DATA_TABLE callers still pass at least 1 for each.
            if (columns < 1 || minimumCellWidth < 1) {
                throw new IllegalArgumentException("Virtual grid geometry must be positive");
            }
            tableColumns = List.copyOf(Objects.requireNonNull(tableColumns, "tableColumns"));
            // Only DATA_TABLE needs columns; LIST and GRID accept an empty list.
            if (kind == VirtualKind.DATA_TABLE && tableColumns.isEmpty()) {
                throw new IllegalArgumentException("Virtual data tables require columns");
            }
            // Any extent mode other than FIXED is accepted only with LIST; e.g. GRID with a
            // non-FIXED mode throws here.
            if (kind != VirtualKind.LIST && extentMode != UiVirtualExtentMode.FIXED) {
                throw new IllegalArgumentException("Measured extents are supported only for virtual lists");
            }
        }
    }

    record Text(Component value, TextOverflow overflow, int maxLines, boolean heading) implements UiNodePayload {
        public Text {
            // Stores its own copy of the component, and value() below copies again, so the stored
            // instance is never one a caller holds.
            value = copy(value, "value");
            Objects.requireNonNull(overflow, "overflow");
            // maxLines must be at least 1 for every overflow mode, WRAP included.
            if (maxLines < 1) {
                throw new IllegalArgumentException("Maximum lines must be positive");
            }
        }

        public Component value() {
            return value.copy();
        }
    }

    record Divider(UiOrientation orientation) implements UiNodePayload {
        public Divider {
            Objects.requireNonNull(orientation, "orientation");
        }

        public Divider() {
            this(UiOrientation.HORIZONTAL);
        }
    }

    record Badge(Component value) implements UiNodePayload {
        public Badge {
            // Same copy-in, copy-out handling as Text.
            value = copy(value, "value");
        }

        public Component value() {
            return value.copy();
        }
    }

    record Progress(double value) implements UiNodePayload {
        public Progress {
            // Both ends are inclusive: 0.0 and 1.0 pass, while 1.01 and NaN throw.
            if (!Double.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException("Progress must be finite and between zero and one");
            }
        }
    }

    record Meter(UiMeterSpec spec) implements UiNodePayload {
        public Meter {
            Objects.requireNonNull(spec, "spec");
        }
    }

    record StatusRow(Component label, Component value) implements UiNodePayload {
        public StatusRow {
            label = copy(label, "label");
            value = copy(value, "value");
        }

        public Component label() {
            return label.copy();
        }

        public Component value() {
            return value.copy();
        }
    }

    record Image(
            ResourceLocation resource,
            int textureWidth,
            int textureHeight,
            int u,
            int v,
            int sourceWidth,
            int sourceHeight,
            ImageScale scale
    ) implements UiNodePayload {
        public Image {
            Objects.requireNonNull(resource, "resource");
            Objects.requireNonNull(scale, "scale");
            if (textureWidth < 1 || textureHeight < 1 || sourceWidth < 1 || sourceHeight < 1) {
                throw new IllegalArgumentException("Image sizes must be positive");
            }
            // The sums are widened to long so a large u plus sourceWidth cannot overflow int and
            // wrap below the bound. Example: a 64-wide texture with u 48 and sourceWidth 16 ends
            // exactly at 64 and passes; u 49 would end at 65 and throw.
            if (u < 0 || v < 0 || (long) u + sourceWidth > textureWidth || (long) v + sourceHeight > textureHeight) {
                throw new IllegalArgumentException("Image region must fit within its texture");
            }
        }

        public Image(ResourceLocation resource, int sourceWidth, int sourceHeight, ImageScale scale) {
            // Treats the source size as the whole texture with the region starting at 0,0, so the
            // region check passes whenever the sizes are positive.
            this(resource, sourceWidth, sourceHeight, 0, 0, sourceWidth, sourceHeight, scale);
        }
    }

    record Icon(ResourceLocation resource, int size) implements UiNodePayload {
        public Icon {
            Objects.requireNonNull(resource, "resource");
            if (size < 1) {
                throw new IllegalArgumentException("Icon size must be positive");
            }
        }
    }

    record ThemeIcon(String name, int size) implements UiNodePayload {
        public ThemeIcon {
            Objects.requireNonNull(name, "name");
            // isBlank also rejects names made only of whitespace.
            if (name.isBlank()) {
                throw new IllegalArgumentException("Theme icon name cannot be blank");
            }
            if (size < 1) {
                throw new IllegalArgumentException("Theme icon size must be positive");
            }
        }
    }

    record Item(
            ItemStack stack,
            boolean decorativeSlot,
            UiItemTooltipPolicy tooltipPolicy,
            UiTooltip tooltip) implements UiNodePayload {
        public Item {
            // The stack is copied before the emptiness test, and stack() copies again on read, so
            // the caller's stack and this payload's stack stay separate objects.
            stack = Objects.requireNonNull(stack, "stack").copy();
            if (stack.isEmpty()) {
                throw new IllegalArgumentException("Item display stack cannot be empty");
            }
            Objects.requireNonNull(tooltipPolicy, "tooltipPolicy");
            // The tooltip is rebuilt from its lines rather than kept as given; tooltip() below
            // does the same on every read.
            tooltip = new UiTooltip(Objects.requireNonNull(tooltip, "tooltip").lines());
        }

        public Item(ItemStack stack, boolean decorativeSlot) {
            // Defaults to the VANILLA tooltip policy with UiTooltip.EMPTY.
            this(stack, decorativeSlot, UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY);
        }

        public ItemStack stack() {
            return stack.copy();
        }

        public UiTooltip tooltip() {
            return new UiTooltip(tooltip.lines());
        }
    }

    record Custom(CustomUiWidget widget) implements UiNodePayload {
        public Custom {
            // The widget is only null-checked and stored as given, with no copy.
            Objects.requireNonNull(widget, "widget");
        }
    }

    record Button(
            Component label,
            ResourceLocation icon,
            Runnable action,
            boolean iconOnly,
            TextOverflow overflow,
            int maxLines) implements UiNodePayload {
        public Button {
            label = copy(label, "label");
            Objects.requireNonNull(action, "action");
            Objects.requireNonNull(overflow, "overflow");
            // The icon may be null only when iconOnly is false; a label is required even for
            // icon-only buttons.
            if (iconOnly && icon == null) {
                throw new IllegalArgumentException("Icon buttons require an icon");
            }
            if (maxLines < 1) {
                throw new IllegalArgumentException("Maximum button lines must be positive");
            }
        }

        public Button(Component label, ResourceLocation icon, Runnable action, boolean iconOnly) {
            // Defaults to ELLIPSIS overflow on a single line.
            this(label, icon, action, iconOnly, TextOverflow.ELLIPSIS, 1);
        }

        public Component label() {
            return label.copy();
        }
    }

    record ActionSurface(Runnable action) implements UiNodePayload {
        public ActionSurface {
            Objects.requireNonNull(action, "action");
        }
    }

    record SelectableCard(boolean selected, Consumer<Boolean> onChanged) implements UiNodePayload {
        public SelectableCard {
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record Toggle(
            Component label,
            boolean selected,
            ToggleKind kind,
            Consumer<Boolean> onChanged) implements UiNodePayload {
        public Toggle {
            label = copy(label, "label");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(onChanged, "onChanged");
        }

        public Component label() {
            return label.copy();
        }
    }

    record RadioGroup(List<UiOption> choices, String selected, Consumer<String> onChanged) implements UiNodePayload {
        public RadioGroup {
            // copyOptions runs first, so a null, empty or duplicate-id list fails with its own
            // message before the selection is looked up in the copied list.
            choices = copyOptions(choices);
            selected = validateSelection(choices, selected, "Radio group");
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record Select(List<UiOption> choices, String selected, Consumer<String> onChanged) implements UiNodePayload {
        public Select {
            // Same checks as RadioGroup, with "Select" naming the owner in the error message.
            choices = copyOptions(choices);
            selected = validateSelection(choices, selected, "Select");
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record Slider(double minimum, double maximum, double step, double value, Consumer<Double> onChanged, DoubleFunction<Component> formatter) implements UiNodePayload {
        /**
         * Written as a full canonical constructor that assigns each field itself; every check runs
         * before any field is set.
         */
        public Slider(double minimum, double maximum, double step, double value, Consumer<Double> onChanged, DoubleFunction<Component> formatter) {
            if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || maximum <= minimum) {
                throw new IllegalArgumentException("Slider maximum must be greater than its minimum");
            }
            // The step may equal the whole range but not exceed it: from 0 to 10, a step of 10
            // passes and 10.5 throws.
            if (!Double.isFinite(step) || step <= 0 || step > maximum - minimum) {
                throw new IllegalArgumentException("Slider step must be positive and within its range");
            }
            // Both bounds are inclusive.
            if (!Double.isFinite(value) || value < minimum || value > maximum) {
                throw new IllegalArgumentException("Slider value must be within its range");
            }
            Objects.requireNonNull(onChanged, "onChanged");
            this.minimum = minimum;
            this.maximum = maximum;
            this.step = step;
            this.value = value;
            this.onChanged = onChanged;
            // formatter is not null-checked; the five-argument constructor passes null for it.
            this.formatter = formatter;
        }

        public Slider(double minimum, double maximum, double step, double value, Consumer<Double> onChanged) {
            this(minimum, maximum, step, value, onChanged, null);
        }
    }

    record TextInput(String value, Component hint, int maxLength, InputKind kind, Consumer<String> onChanged, Consumer<String> onSubmit) implements UiNodePayload {
        public TextInput {
            value = Objects.requireNonNull(value, "value");
            hint = copy(hint, "hint");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(onChanged, "onChanged");
            if (maxLength < 1) {
                throw new IllegalArgumentException("Maximum input length must be positive");
            }
            // Length is counted in UTF-16 chars by String.length; e.g. a maxLength of 5 accepts
            // "hello" and rejects "hello!".
            if (value.length() > maxLength) {
                throw new IllegalArgumentException("Input value exceeds maximum length");
            }
        }

        public TextInput(String value, Component hint, int maxLength, InputKind kind, Consumer<String> onChanged) {
            // Passes null as onSubmit, which the canonical constructor does not check.
            this(value, hint, maxLength, kind, onChanged, null);
        }

        public Component hint() {
            return hint.copy();
        }
    }

    record NumericInput(double value, UiNumberRange range, Consumer<Double> onChanged) implements UiNodePayload {
        public NumericInput {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Numeric value must be finite");
            }
            Objects.requireNonNull(range, "range");
            // Range bounds are inclusive, and the value is neither clamped nor rounded to the step
            // here; e.g. with a range of 0 to 10, 10 passes and 10.5 throws.
            if (value < range.minimum() || value > range.maximum()) {
                throw new IllegalArgumentException("Numeric value is outside its range");
            }
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record KeybindInput(Optional<UiKeyChord> value, boolean allowClear, Consumer<Optional<UiKeyChord>> onChanged) implements UiNodePayload {
        public KeybindInput {
            // The Optional itself must be non-null; an empty Optional is accepted regardless of
            // allowClear.
            value = Objects.requireNonNull(value, "value");
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record Tabs(List<UiOption> choices, String selected, Consumer<String> onChanged) implements UiNodePayload {
        public Tabs {
            // Same choice and selection checks as RadioGroup, with "Tabs" as the owner name.
            choices = copyOptions(choices);
            selected = validateSelection(choices, selected, "Tabs");
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record SelectableList(String selected, Consumer<String> onChanged) implements UiNodePayload {
        public SelectableList {
            // The selection is only null-checked; unlike the choice-based records, there is no
            // choice list to match it against.
            Objects.requireNonNull(selected, "selected");
            Objects.requireNonNull(onChanged, "onChanged");
        }
    }

    record MenuCanvas(int width, int height) implements UiNodePayload {
        public MenuCanvas {
            // Both dimensions must be at least 1.
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("Menu canvas size must be positive");
            }
        }
    }

    /**
     * Null check and copy in one step, so every Component field follows the same rule; the name
     * goes into the NullPointerException message.
     */
    private static Component copy(Component component, String name) {
        return Objects.requireNonNull(component, name).copy();
    }

    private static List<UiOption> copyOptions(List<UiOption> choices) {
        Objects.requireNonNull(choices, "choices");
        if (choices.isEmpty()) {
            throw new IllegalArgumentException("Choices cannot be empty");
        }
        List<UiOption> result = new ArrayList<>(choices.size());
        for (UiOption choice : choices) {
            // Each option is copied through UiOption.copy, and a null entry throws with the
            // message "choice".
            result.add(Objects.requireNonNull(choice, "choice").copy());
        }
        // Compares the number of distinct ids with the list size; e.g. ids a, b, a give 2 distinct
        // against 3 entries and throw.
        long distinct = result.stream().map(UiOption::id).distinct().count();
        if (distinct != result.size()) {
            throw new IllegalArgumentException("Choice ids must be unique");
        }
        // Returned as an unmodifiable list, so the record's choices cannot be changed through its
        // accessor.
        return List.copyOf(result);
    }

    /**
     * Matches by id only, so a disabled option can still be the selection; owner names the record
     * in the error message.
     */
    private static String validateSelection(List<UiOption> choices, String selected, String owner) {
        Objects.requireNonNull(selected, "selected");
        if (choices.stream().noneMatch(choice -> choice.id().equals(selected))) {
            throw new IllegalArgumentException(owner + " selection is not a choice: " + selected);
        }
        return selected;
    }
}
