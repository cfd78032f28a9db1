package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.galvalor.brecher_core.ui.custom.CustomUiWidget;
import net.galvalor.brecher_core.ui.task.UiTaskState;

/** Static constructors for the small canonical UI vocabulary. */
public final class Ui {
    private Ui() {
    }

    /** Arranges children in a left-to-right row. */
    public static UiNode row(UiNode... children) {
        return container(UiNodeType.ROW, UiNodePayload.ContainerKind.ROW, children);
    }

    /** Arranges children in a top-to-bottom column. */
    public static UiNode column(UiNode... children) {
        return container(UiNodeType.COLUMN, UiNodePayload.ContainerKind.COLUMN, children);
    }

    /** Layers children in insertion order. */
    public static UiNode stack(UiNode... children) {
        return container(UiNodeType.STACK, UiNodePayload.ContainerKind.STACK, children);
    }

    /** Creates a themed panel. */
    public static UiNode panel(UiNode... children) {
        return container(UiNodeType.PANEL, UiNodePayload.ContainerKind.PANEL, children);
    }

    /** Creates a page whose body grows to fill the remaining space. */
    public static UiNode page(UiNode body) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, growBody(body));
    }

    /** Creates a page with a header and a growing body. */
    public static UiNode page(UiNode header, UiNode body) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, header, growBody(body));
    }

    /** Creates a page with a header, a growing body and a footer. */
    public static UiNode page(UiNode header, UiNode body, UiNode footer) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, header, growBody(body), footer);
    }

    /** Groups related page content. */
    public static UiNode section(UiNode... children) {
        return container(UiNodeType.SECTION, UiNodePayload.ContainerKind.SECTION, children);
    }

    /** Groups compact horizontal controls. */
    public static UiNode toolbar(UiNode... children) {
        return container(UiNodeType.TOOLBAR, UiNodePayload.ContainerKind.TOOLBAR, children);
    }

    /** Creates a flow layout with start alignment. */
    public static UiNode flow(UiNode... children) {
        return flow(UiFlowSpec.START, children);
    }

    /** Creates a flow layout with an explicit specification. */
    public static UiNode flow(UiFlowSpec spec, UiNode... children) {
        return UiNode.builder(UiNodeType.FLOW, new UiNodePayload.Flow(spec)).children(Arrays.asList(children)).build();
    }

    /** Creates a form with the automatic layout policy. */
    public static UiNode form(UiNode... fields) {
        return form(UiFormSpec.AUTO, fields);
    }

    /** Creates a form with an explicit layout policy. */
    public static UiNode form(UiFormSpec spec, UiNode... fields) {
        return UiNode.builder(UiNodeType.FORM, new UiNodePayload.Form(spec)).children(Arrays.asList(fields)).build();
    }

    /** Wraps one control in a form field. */
    public static UiNode formField(UiFormFieldSpec spec, UiNode control) {
        return UiNode.builder(UiNodeType.FORM_FIELD, new UiNodePayload.FormField(spec)).child(control).build();
    }

    /** Wraps one control in a form field with a plain-text label. */
    public static UiNode formField(String label, UiNode control) {
        return formField(UiFormFieldSpec.of(label), control);
    }

    /** Creates a horizontal split pane with the given ratio. */
    public static UiNode splitPane(double ratio, UiNode first, UiNode second) {
        return splitPane(UiOrientation.HORIZONTAL, ratio, first, second);
    }

    /** Creates a split pane with an explicit orientation and ratio. */
    public static UiNode splitPane(UiOrientation orientation, double ratio, UiNode first, UiNode second) {
        return UiNode.builder(UiNodeType.SPLIT_PANE, new UiNodePayload.Container(
                        UiNodePayload.ContainerKind.SPLIT_PANE, ratio, orientation))
                .child(first).child(second).build();
    }

    /** Creates a list region. */
    public static UiNode list(UiNode... rows) {
        return container(UiNodeType.LIST, UiNodePayload.ContainerKind.LIST, rows);
    }

    /** Creates one horizontal table row. */
    public static UiNode tableRow(UiNode... cells) {
        return container(UiNodeType.TABLE_ROW, UiNodePayload.ContainerKind.TABLE_ROW, cells);
    }

    /** Creates a grid with a fixed column count. */
    public static UiNode grid(int columns, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.fixed(columns, List.of()))
                .children(Arrays.asList(children)).build();
    }

    /** Creates a grid with a fixed column count and column spans. */
    public static UiNode grid(int columns, List<Integer> spans, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.fixed(columns, spans))
                .children(Arrays.asList(children)).build();
    }

    /** Creates a grid that fits as many columns as the minimum cell width allows. */
    public static UiNode autoGrid(int minimumCellWidth, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.autoFit(minimumCellWidth, List.of()))
                .children(Arrays.asList(children)).build();
    }

    /** Creates an auto-fit grid with column spans. */
    public static UiNode autoGrid(int minimumCellWidth, List<Integer> spans, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.autoFit(minimumCellWidth, spans))
                .children(Arrays.asList(children)).build();
    }

    /** Creates a table from column declarations and table rows. */
    public static UiNode table(List<UiTableColumn> columns, UiNode... rows) {
        return UiNode.builder(UiNodeType.TABLE, new UiNodePayload.Table(columns)).children(Arrays.asList(rows))
                .build();
    }

    /** Creates vertical scrolling for child. */
    public static UiNode scroll(UiKey key, UiNode child) {
        // This overload scrolls vertically only.
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(false, true))
                .key(key).child(child).build();
    }

    /** Creates scrolling for the selected axes. */
    public static UiNode scroll(UiKey key, boolean horizontal, boolean vertical, UiNode child) {
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(horizontal, vertical))
                .key(key).child(child).build();
    }

    /** Creates scrolling with a scrollbar policy. */
    public static UiNode scroll(UiKey key, boolean horizontal, boolean vertical,
            UiScrollbarPolicy scrollbarPolicy, UiNode child) {
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(horizontal, vertical, scrollbarPolicy))
                .key(key).child(child).build();
    }

    /** Creates an adaptive node; every child needs a unique key. */
    public static UiNode adaptive(UiAdaptiveSpec spec, UiNode... children) {
        Objects.requireNonNull(spec, "spec");
        // Snapshots the children, so later changes to the array do not affect the node.
        // List.copyOf throws NullPointerException for a null element.
        List<UiNode> canonical = List.copyOf(Arrays.asList(Objects.requireNonNull(children, "children")));
        LinkedHashSet<UiKey> keys = new LinkedHashSet<>();
        for (UiNode child : canonical) {
            UiKey key = Objects.requireNonNull(child, "adaptive child").key()
                    .orElseThrow(() -> new IllegalArgumentException("Adaptive children require stable keys"));
            // Keys are collected in child order. A missing key or a repeated key both reject the
            // whole node.
            if (!keys.add(key)) {
                throw new IllegalArgumentException("Duplicate adaptive child key: " + key);
            }
        }
        // The spec sees the keys only after uniqueness is confirmed, and the LinkedHashSet hands
        // them over in child order.
        spec.validateChildren(keys);
        return UiNode.builder(UiNodeType.ADAPTIVE, new UiNodePayload.Adaptive(spec)).children(canonical).build();
    }

    /** Creates compact single-line label text. */
    public static UiNode text(class_2561 text) {
        // Label text is capped at one line and truncated with an ellipsis.
        return text(text, UiNodePayload.TextOverflow.ELLIPSIS, 1);
    }

    /** Creates compact single-line label text. */
    public static UiNode text(String text) {
        return text(class_2561.method_43470(Objects.requireNonNull(text, "text")));
    }

    /** Creates wrapped paragraph text. */
    public static UiNode wrappedText(class_2561 text) {
        // Integer.MAX_VALUE lines lets the text wrap without a practical limit.
        return text(text, UiNodePayload.TextOverflow.WRAP, Integer.MAX_VALUE);
    }

    /** Creates wrapped paragraph text. */
    public static UiNode wrappedText(String text) {
        return wrappedText(class_2561.method_43470(Objects.requireNonNull(text, "text")));
    }

    /** Creates explicitly bounded text. */
    public static UiNode text(class_2561 text, UiNodePayload.TextOverflow overflow, int maxLines) {
        return UiNode.builder(UiNodeType.TEXT, new UiNodePayload.Text(text, overflow, maxLines, false)).build();
    }

    /** Creates emphasized single-line text. */
    public static UiNode heading(class_2561 text) {
        return UiNode.builder(UiNodeType.HEADING, new UiNodePayload.Text(
                text, UiNodePayload.TextOverflow.ELLIPSIS, 1, true)).build();
    }

    /** Creates emphasized single-line text. */
    public static UiNode heading(String text) {
        return heading(class_2561.method_43470(Objects.requireNonNull(text, "text")));
    }

    /** Creates a horizontal divider. */
    public static UiNode divider() {
        return UiNode.builder(UiNodeType.DIVIDER, new UiNodePayload.Divider(UiOrientation.HORIZONTAL)).build();
    }

    /** Creates a vertical divider one pixel wide. */
    public static UiNode verticalDivider() {
        // All three width values are 1, pinning the divider at one pixel wide.
        return UiNode.builder(UiNodeType.DIVIDER, new UiNodePayload.Divider(UiOrientation.VERTICAL))
                .modifier(UiModifier.builder()
                        .size(UiSizeConstraints.width(1, 1, 1))
                        .build())
                .build();
    }

    /** Creates a fixed-size empty spacer. */
    public static UiNode spacer(int width, int height) {
        return UiNode.builder(UiNodeType.SPACER, UiNodePayload.Empty.INSTANCE)
                .modifier(UiModifier.builder().size(UiSizeConstraints.fixed(width, height)).build())
                .build();
    }

    /** Creates a flexible spacer that absorbs extra available space. */
    public static UiNode flexSpacer() {
        // Weight 1 shares extra space equally with other default flexible spacers.
        return flexSpacer(1.0F);
    }

    /** Creates a flexible spacer with an explicit grow weight. */
    public static UiNode flexSpacer(float weight) {
        return UiNode.builder(UiNodeType.SPACER, UiNodePayload.Empty.INSTANCE)
                .modifier(UiModifier.builder().size(UiSizeConstraints.grow(weight)).build())
                .build();
    }

    /** Creates a compact status badge using the selected tone. */
    public static UiNode badge(class_2561 text, UiTone tone) {
        return UiNode.builder(UiNodeType.BADGE, new UiNodePayload.Badge(text))
                .modifier(UiModifier.builder().tone(tone).build())
                .build();
    }

    /** Creates a compact status badge using the selected tone. */
    public static UiNode badge(String text, UiTone tone) {
        return badge(class_2561.method_43470(text), tone);
    }

    /** Creates a progress indicator. */
    public static UiNode progress(double value) {
        return UiNode.builder(UiNodeType.PROGRESS, new UiNodePayload.Progress(value)).build();
    }

    /** Creates a determinate meter. */
    public static UiNode meter(double value) {
        return meter(UiMeterSpec.determinate(value));
    }

    /** Creates an indeterminate meter. */
    public static UiNode indeterminateMeter() {
        return meter(UiMeterSpec.indeterminate());
    }

    /** Creates a segmented meter. */
    public static UiNode segmentedMeter(int segments, int activeSegments) {
        return meter(UiMeterSpec.segmented(segments, activeSegments));
    }

    /** Creates a meter from a specification. */
    public static UiNode meter(UiMeterSpec spec) {
        return UiNode.builder(UiNodeType.METER, new UiNodePayload.Meter(spec)).build();
    }

    /** Creates a compact label/value status row. */
    public static UiNode statusRow(class_2561 label, class_2561 value) {
        return UiNode.builder(UiNodeType.STATUS_ROW, new UiNodePayload.StatusRow(label, value)).build();
    }

    /** Creates a compact label/value status row. */
    public static UiNode statusRow(String label, String value) {
        return statusRow(class_2561.method_43470(label), class_2561.method_43470(value));
    }

    /** Displays one whole texture. */
    public static UiNode image(class_2960 texture, int sourceWidth, int sourceHeight,
                              UiNodePayload.ImageScale scale) {
        return UiNode.builder(UiNodeType.IMAGE, new UiNodePayload.Image(
                texture, sourceWidth, sourceHeight, scale)).build();
    }

    /** Displays a UV rectangle from one texture. */
    public static UiNode imageRegion(class_2960 texture, int textureWidth, int textureHeight,
                                    int u, int v, int regionWidth, int regionHeight,
                                    UiNodePayload.ImageScale scale) {
        return UiNode.builder(UiNodeType.IMAGE, new UiNodePayload.Image(
                texture, textureWidth, textureHeight, u, v, regionWidth, regionHeight, scale)).build();
    }

    /** Creates a square icon from a texture. */
    public static UiNode icon(class_2960 texture, int size) {
        return UiNode.builder(UiNodeType.ICON, new UiNodePayload.Icon(texture, size)).build();
    }

    /** Creates a named theme icon. */
    public static UiNode themeIcon(String name, int size) {
        return UiNode.builder(UiNodeType.THEME_ICON, new UiNodePayload.ThemeIcon(name, size)).build();
    }

    /** Renders one item stack without a slot background. */
    public static UiNode item(class_1799 stack) {
        return UiNode.builder(UiNodeType.ITEM, new UiNodePayload.Item(stack, false)).build();
    }

    /** Renders one item stack with an explicit tooltip policy. */
    public static UiNode item(class_1799 stack, UiItemTooltipPolicy policy, UiTooltip tooltip) {
        return UiNode.builder(UiNodeType.ITEM, new UiNodePayload.Item(stack, false, policy, tooltip)).build();
    }

    /** Renders a stack resolved from item id and count. */
    public static UiNode item(class_2960 item, int count) {
        return item(stack(item, count));
    }

    /** Renders a stack resolved from item id and count. */
    public static UiNode item(String itemId, int count) {
        return item(parse(itemId), count);
    }

    /** Renders one item stack in a slot background. */
    public static UiNode itemSlot(class_1799 stack) {
        return UiNode.builder(UiNodeType.ITEM_SLOT, new UiNodePayload.Item(stack, true)).build();
    }

    /** Renders one item stack in a slot background with an explicit tooltip policy. */
    public static UiNode itemSlot(class_1799 stack, UiItemTooltipPolicy policy, UiTooltip tooltip) {
        return UiNode.builder(UiNodeType.ITEM_SLOT, new UiNodePayload.Item(stack, true, policy, tooltip)).build();
    }

    /** Renders a stack resolved from item id and count in a slot background. */
    public static UiNode itemSlot(class_2960 item, int count) {
        return itemSlot(stack(item, count));
    }

    /** Embeds a custom widget with optional children. */
    public static UiNode customWidget(UiKey key, CustomUiWidget widget, UiNode... children) {
        return UiNode.builder(UiNodeType.CUSTOM_WIDGET, new UiNodePayload.Custom(widget))
                .key(key).children(Arrays.asList(children)).build();
    }

    /** Creates a text button. */
    public static UiNode button(UiKey key, class_2561 label, Runnable action) {
        return UiNode.builder(UiNodeType.BUTTON, new UiNodePayload.Button(label, null, action, false))
                .key(key).build();
    }

    /** Creates a button whose label wraps up to maxLines. */
    public static UiNode wrappedButton(UiKey key, class_2561 label, int maxLines, Runnable action) {
        return UiNode.builder(UiNodeType.BUTTON, new UiNodePayload.Button(
                        label, null, action, false, UiNodePayload.TextOverflow.WRAP, maxLines))
                .key(key).build();
    }

    /** Creates a button whose label wraps up to maxLines. */
    public static UiNode wrappedButton(UiKey key, String label, int maxLines, Runnable action) {
        return wrappedButton(key, class_2561.method_43470(label), maxLines, action);
    }

    /** Creates a text button. */
    public static UiNode button(UiKey key, String label, Runnable action) {
        return button(key, class_2561.method_43470(label), action);
    }

    /** Creates an icon-only button with explicit narration. */
    public static UiNode iconButton(UiKey key, class_2960 icon, class_2561 narration, Runnable action) {
        UiModifier modifier = UiModifier.builder().narration(narration).build();
        // The visible label is empty, so the narration modifier is the button's only spoken
        // description.
        return UiNode.builder(UiNodeType.ICON_BUTTON, new UiNodePayload.Button(
                        class_2561.method_43473(), icon, action, true))
                .key(key)
                .modifier(modifier)
                .build();
    }

    /** Hosts children on a surface that triggers the action. */
    public static UiNode actionSurface(UiKey key, Runnable action, UiNode... children) {
        return UiNode.builder(UiNodeType.ACTION_SURFACE, new UiNodePayload.ActionSurface(action))
                .key(key).children(Arrays.asList(children)).build();
    }

    /** Hosts children in a card that reports selection changes. */
    public static UiNode selectableCard(UiKey key, boolean selected,
                                       Consumer<Boolean> onChanged, UiNode... children) {
        return UiNode.builder(UiNodeType.SELECTABLE_CARD, new UiNodePayload.SelectableCard(
                        selected, onChanged))
                .key(key).children(Arrays.asList(children)).build();
    }

    /** Creates a checkbox with adjacent text. */
    public static UiNode checkbox(UiKey key, class_2561 label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, label, selected, UiNodePayload.ToggleKind.CHECKBOX,
                UiNodeType.CHECKBOX, onChanged);
    }

    /** Creates a checkbox with adjacent text. */
    public static UiNode checkbox(UiKey key, String label, boolean selected, Consumer<Boolean> onChanged) {
        return checkbox(key, class_2561.method_43470(label), selected, onChanged);
    }

    /** Creates a switch with adjacent text. */
    public static UiNode toggle(UiKey key, class_2561 label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, label, selected, UiNodePayload.ToggleKind.SWITCH,
                UiNodeType.TOGGLE, onChanged);
    }

    /** Creates a switch with adjacent text. */
    public static UiNode toggle(UiKey key, String label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, class_2561.method_43470(label), selected, onChanged);
    }

    /** Creates a mutually exclusive radio group. */
    public static UiNode radioGroup(UiKey key, List<UiOption> choices,
                                    String selected, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.RADIO_GROUP,
                        new UiNodePayload.RadioGroup(choices, selected, onChanged))
                .key(key).build();
    }

    /** Creates a single-value selector. */
    public static UiNode select(UiKey key, List<UiOption> choices, String selected,
                                Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.SELECT,
                        new UiNodePayload.Select(choices, selected, onChanged))
                .key(key).build();
    }

    /** Creates a slider. */
    public static UiNode slider(UiKey key, double minimum, double maximum, double step,
                                double value, Consumer<Double> onChanged) {
        return UiNode.builder(UiNodeType.SLIDER,
                        new UiNodePayload.Slider(minimum, maximum, step, value, onChanged))
                .key(key).build();
    }

    /** Creates a slider with formatted value labels. */
    public static UiNode slider(UiKey key, double minimum, double maximum, double step, double value,
                                DoubleFunction<class_2561> formatter, Consumer<Double> onChanged) {
        return UiNode.builder(UiNodeType.SLIDER, new UiNodePayload.Slider(
                        minimum, maximum, step, value, onChanged, Objects.requireNonNull(formatter, "formatter")))
                .key(key).build();
    }

    /** Creates a single-line text input with 256 maximum characters. */
    public static UiNode textField(UiKey key, String value, class_2561 hint, Consumer<String> onChanged) {
        return textField(key, value, hint, 256,
                onChanged);
    }

    /** Creates a single-line text input with 256 maximum characters. */
    public static UiNode textField(UiKey key, String value, String hint, Consumer<String> onChanged) {
        return textField(key, value, class_2561.method_43470(hint), onChanged);
    }

    /** Creates a single-line text input limited to maxLength. */
    public static UiNode textField(UiKey key, String value, class_2561 hint, int maxLength,
                                   Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TEXT_FIELD, new UiNodePayload.TextInput(
                        value, hint, maxLength, UiNodePayload.InputKind.TEXT_FIELD, onChanged))
                .key(key).build();
    }

    /** Creates a single-line text input with a submit callback. */
    public static UiNode textField(UiKey key, String value, class_2561 hint, int maxLength,
                                   Consumer<String> onChanged, Consumer<String> onSubmit) {
        return UiNode.builder(UiNodeType.TEXT_FIELD, new UiNodePayload.TextInput(
                        value, hint, maxLength, UiNodePayload.InputKind.TEXT_FIELD, onChanged,
                        Objects.requireNonNull(onSubmit, "onSubmit")))
                .key(key).build();
    }

    /** Creates a multiline text input limited to maxLength. */
    public static UiNode textArea(UiKey key, String value, class_2561 hint, int maxLength,
                                  Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TEXT_AREA, new UiNodePayload.TextInput(
                        value, hint, maxLength, UiNodePayload.InputKind.TEXT_AREA, onChanged))
                .key(key).build();
    }

    /** Creates a numeric field bounded by range. */
    public static UiNode numberField(UiKey key, double value, UiNumberRange range,
                                     Consumer<Double> onChanged) {
        return UiNode.builder(UiNodeType.NUMBER_FIELD,
                        new UiNodePayload.NumericInput(value, range, onChanged))
                .key(key).build();
    }

    /** Creates a keybinding field with an optional value. */
    public static UiNode keybindField(UiKey key, Optional<UiKeyChord> value,
                                      boolean allowClear,
                                      Consumer<Optional<UiKeyChord>> onChanged) {
        return UiNode.builder(UiNodeType.KEYBIND_FIELD,
                        new UiNodePayload.KeybindInput(value, allowClear, onChanged))
                .key(key).build();
    }

    /** Creates a clearable keybinding field; a null value means unbound. */
    public static UiNode keybindField(UiKey key, UiKeyChord value,
                                      Consumer<Optional<UiKeyChord>> onChanged) {
        // A null chord maps to an empty Optional, meaning unbound. This overload always allows
        // clearing.
        return keybindField(key, Optional.ofNullable(value), true, onChanged);
    }

    /** Renders a horizontal tab strip. */
    public static UiNode tabs(UiKey key, List<String> choices, String selected,
                             Consumer<String> onChanged) {
        // Each plain string becomes an option through UiOption::of, so strings and explicit
        // options share one payload.
        return tabsOptions(key, choices.stream().map(UiOption::of).toList(),
                selected, onChanged);
    }

    /** Renders a horizontal tab strip with explicit options. */
    public static UiNode tabsOptions(UiKey key, List<UiOption> choices, String selected,
                                     Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TABS,
                        new UiNodePayload.Tabs(choices, selected, onChanged))
                .key(key).build();
    }

    /** Creates a vertical selectable list. */
    public static UiNode selectableList(UiKey key, String selected,
                                        Consumer<String> onChanged, UiNode... rows) {
        return UiNode.builder(UiNodeType.SELECTABLE_LIST,
                        new UiNodePayload.SelectableList(selected, onChanged))
                .key(key).children(Arrays.asList(rows)).build();
    }

    /** Creates a menu canvas of the given size. */
    public static UiNode menuCanvas(UiKey key, int width, int height) {
        return UiNode.builder(UiNodeType.MENU_CANVAS,
                        new UiNodePayload.MenuCanvas(width, height))
                .key(key).build();
    }

    /** Creates a virtualized vertical list. */
    public static <T> UiNode virtualList(UiKey key, UiVirtualListSpec<T> spec) {
        Objects.requireNonNull(spec, "spec");
        // A list has no columns, so it passes 1 column, a minimum width of 1 and no table columns;
        // only the grid and data table variants vary these.
        return UiNode.builder(UiNodeType.VIRTUAL_LIST, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.LIST, spec.extentMode(), spec.estimatedExtent(),
                        spec.overscan(), 1, 1, List.of()))
                .key(key).children(spec.materializeRows()).build();
    }

    /** Creates a virtualized grid. */
    public static <T> UiNode virtualGrid(UiKey key, UiVirtualGridSpec<T> spec) {
        Objects.requireNonNull(spec, "spec");
        // Row data, extent mode, estimated extent and overscan all come from the nested items
        // spec; only columns and minimum cell width come from the grid spec.
        return UiNode.builder(UiNodeType.VIRTUAL_GRID, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.GRID, spec.items().extentMode(),
                        spec.items().estimatedExtent(), spec.items().overscan(),
                        spec.columns(), spec.minimumCellWidth(), List.of()))
                .key(key).children(spec.items().materializeRows()).build();
    }

    /** Creates a virtualized data table. */
    public static <T> UiNode virtualDataTable(UiKey key, List<UiTableColumn> columns,
                                              UiVirtualListSpec<T> rows) {
        Objects.requireNonNull(rows, "rows");
        return UiNode.builder(UiNodeType.VIRTUAL_DATA_TABLE, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.DATA_TABLE, rows.extentMode(),
                        rows.estimatedExtent(), rows.overscan(), 1, 1, columns))
                .key(key).children(rows.materializeRows()).build();
    }

    /** Creates a button that is disabled while the task is busy. */
    public static UiNode busyButton(UiKey key, class_2561 label, UiTaskState<?> task, Runnable action) {
        Objects.requireNonNull(task, "task");
        // While the task is busy, the label gains a trailing ellipsis, the button is disabled and
        // narration announces the pending state. Otherwise the label is shown and narrated
        // unchanged.
        class_2561 displayed = task.busy()
                ? label.method_27661().method_27693(" …") : label;
        return button(key, displayed, action)
                .withModifier(UiModifier.builder()
                        .enabled(!task.busy())
                        .narration(task.busy()
                                ? label.method_27661().method_27693(" — ").method_10852(
                                        class_2561.method_48321("brecher_core.task.pending", "Pending"))
                                : label)
                        .build());
    }

    /** Creates an action surface that is disabled while the task is busy. */
    public static UiNode busyActionSurface(UiKey key, UiTaskState<?> task, Runnable action, UiNode... children) {
        Objects.requireNonNull(task, "task");
        // Children stay visible while busy; only the surface's enabled flag follows the task.
        return actionSurface(key, action, children)
                .withModifier(UiModifier.builder().enabled(!task.busy()).build());
    }

    /** Shows the task state as a status row. */
    public static UiNode taskStatus(UiTaskState<?> task) {
        Objects.requireNonNull(task, "task");
        class_2561 label = class_2561.method_48321("brecher_core.task.status", "Status");
        if (task instanceof UiTaskState.Idle<?>) {
            return statusRow(label, class_2561.method_48321("brecher_core.task.idle", "Idle"));
        }
        if (task instanceof UiTaskState.Pending<?>) {
            return statusRow(label, class_2561.method_48321("brecher_core.task.pending", "Pending"))
                    .tone(UiTone.INFORMATION);
        }
        if (task instanceof UiTaskState.Succeeded<?>) {
            return statusRow(label, class_2561.method_48321("brecher_core.task.succeeded", "Succeeded"))
                    .tone(UiTone.SUCCESS);
        }
        // Any state that is not Idle, Pending or Succeeded is cast to Failed, so another subtype
        // throws ClassCastException here. The failed row puts "Failed" in the label slot and the
        // error in the value slot.
        UiTaskState.Failed<?> failed = (UiTaskState.Failed<?>) task;
        return statusRow(class_2561.method_48321("brecher_core.task.failed", "Failed"), failed.error())
                .tone(UiTone.DANGER);
    }

    /** Creates a retry button enabled only after failure. */
    public static UiNode retryAction(
            UiKey key,
            UiTaskState<?> task,
            Runnable retry
    ) {
        return retryAction(
                key,
                class_2561.method_48321("brecher_core.task.retry", "Retry"),
                task,
                retry
        );
    }

    /** Creates a retry button enabled only after failure. */
    public static UiNode retryAction(
            UiKey key,
            class_2561 label,
            UiTaskState<?> task,
            Runnable retry
    ) {
        // Enabled only in the Failed state; Idle, Pending and Succeeded all disable the button.
        return button(key, label, retry)
                .withModifier(UiModifier.builder()
                        .enabled(task instanceof UiTaskState.Failed<?>)
                        .build());
    }

    /** Creates a reset button. */
    public static UiNode resetTaskAction(UiKey key, Runnable reset) {
        return resetTaskAction(
                key,
                class_2561.method_48321("brecher_core.task.reset", "Reset"),
                reset
        );
    }

    /** Creates a reset button. */
    public static UiNode resetTaskAction(UiKey key, class_2561 label, Runnable reset) {
        // Reset has no task state check, so it is always enabled.
        return button(key, label, reset);
    }

    /** Renders actions as a column of keyed, optionally numbered buttons. */
    public static UiNode actionList(
            UiKey key,
            UiActionListSpec spec,
            List<UiAction> actions
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        // Copied so the loop works on a fixed list; List.copyOf also throws NullPointerException
        // for a null list or a null element.
        actions = List.copyOf(Objects.requireNonNull(actions, "actions"));
        if (actions.isEmpty()) {
            throw new IllegalArgumentException("Action list cannot be empty");
        }
        // Ids must be unique because each one becomes a child segment of key, and duplicates would
        // give two buttons the same key.
        HashSet<String> ids = new HashSet<>();
        List<UiNode> buttons = new ArrayList<>();
        // Counts enabled actions only. The && in the initial-focus call short-circuits, so the
        // increment runs just when the action is enabled. For [disabled, enabled, enabled] the
        // second action gets focus, and if no action is enabled none does.
        int enabledIndex = 0;
        for (int index = 0; index < actions.size(); index++) {
            UiAction action = Objects.requireNonNull(actions.get(index), "action");
            if (!ids.add(action.id())) {
                throw new IllegalArgumentException(
                        "Duplicate action id: " + action.id()
                );
            }
            // Prefixes are one-based: index 0 is labelled "1. ".
            class_2561 label = spec.numbered()
                    ? class_2561.method_43470(index + 1 + ". ")
                            .method_10852(action.label())
                    : action.label();
            UiNode button = wrappedButton(
                    key.child(actionKeySegment(action.id())),
                    label,
                    spec.maxLines(),
                    action.action()
            );
            // The first enabled action receives initial focus
            UiModifier.Builder modifier = button.modifier()
                    .toBuilder()
                    .enabled(action.enabled())
                    .initialFocus(action.enabled()
                            && enabledIndex++ == 0
                    )
                    .align(
                            UiAlignment.Horizontal.STRETCH,
                            UiAlignment.Vertical.CENTER
                    )
                    .textAlign(UiAlignment.Horizontal.START)
                    .textScale(0.85d)
                    .textPadding(3)
                    .textOffsetY(0.5d)
                    .controlSize(UiControlSize.COMPACT)
                    .tooltip(action.tooltip());
            // An explicit shortcut always wins. Otherwise a numbered list binds digits 1 to 9 to
            // the first nine positions. Positions count every action, disabled ones included, so
            // the digit matches the "n. " prefix. The tenth action is labelled "10. " but gets no
            // digit shortcut.
            UiKeyChord shortcut = action.shortcut() != null
                    ? action.shortcut()
                    : spec.numbered() && index < 9
                            ? UiKeyChord.digit(index + 1)
                            : null;
            if (shortcut != null) {
                modifier.shortcut(shortcut);
            }
            buttons.add(button.withModifier(
                    modifier.build()
            ));
        }
        return column(buttons.toArray(UiNode[]::new))
                .toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder()
                        .gap(UiSpacing.SM)
                        .build());
    }

    /** Escapes an action id so it forms a single key segment. */
    private static String actionKeySegment(String id) {
        // The percent sign is escaped before the slash. In the other order the "%" of each "%2F"
        // would be escaped again. Escaping both keeps distinct ids distinct and slash-free: "a/b"
        // becomes "action-a%2Fb", while the literal id "a%2Fb" becomes "action-a%252Fb".
        return "action-"
                + id.replace("%", "%25")
                        .replace("/", "%2F");
    }

    /** Renders collapsible sections with one caller-owned expansion set. */
    public static UiNode accordion(UiKey key, UiAccordionSpec spec, List<UiAccordionSection> sections, Set<String> expanded,
                                   Consumer<Set<String>> onExpansionChanged) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        sections = List.copyOf(sections);
        // Copies reject a null list or set and null elements. The toggles read this snapshot, not
        // the caller's set.
        expanded = Set.copyOf(expanded);
        List<UiNode> children = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (UiAccordionSection section : sections) {
            // Section ids must be unique because they form the "toggle-" and "header-" child keys.
            if (!ids.add(section.id())) {
                throw new IllegalArgumentException("Duplicate accordion id: " + section.id());
            }
            boolean open = expanded.contains(section.id());
            // The expanded parameter is reassigned above, so it is not effectively final and the
            // lambda cannot capture it; this alias can. The toggle works from the expansion set
            // and open flag as they were when this node was built.
            Set<String> current = expanded;
            Runnable toggle = () -> {
                LinkedHashSet<String> next = new LinkedHashSet<>(current);
                if (open) {
                    next.remove(section.id());
                } else {
                    // In single mode, opening a section replaces the whole set, so at most one id
                    // is left expanded. Closing only removes this id.
                    if (!spec.multiple()) {
                        next.clear();
                    }
                    next.add(section.id());
                }
                onExpansionChanged.accept(Set.copyOf(next));
            };
            // The arrow and the header button share one toggle, so clicking either flips the
            // section.
            UiNode arrow = button(key.child("toggle-" + section.id()), open ? "▼" : "▶", toggle)
                    .withModifier(UiModifier.builder().enabled(section.enabled())
                            .size(UiSizeConstraints.width(20, 20, 20)).controlSize(UiControlSize.STANDARD)
                            .textPadding(0).textOffsetX(1.0d).textOffsetY(1.0d)
                            .narration(open
                                    ? class_2561.method_48322("brecher_core.narration.collapse", "Collapse %s",
                                            section.label())
                                    : class_2561.method_48322("brecher_core.narration.expand", "Expand %s",
                                            section.label()))
                            .build());
            UiNode label = button(key.child("header-" + section.id()), section.label(), toggle)
                    .withModifier(UiModifier.builder().enabled(section.enabled()).size(UiSizeConstraints.grow(1.0F))
                            .controlSize(UiControlSize.STANDARD).build());
            children.add(row(arrow, label).withModifier(UiModifier.builder().gap(UiSpacing.XS).build()));
            if (open) {
                // Indents open content on the left edge; the fourth UiInsets argument is the left
                // side, as insetTableCell also shows. The width is derived from UiSpacing.MD's
                // ordinal, so reordering the UiSpacing constants changes this indent.
                children.add(section.content().withModifier(section.content().modifier().toBuilder()
                        .margin(new UiInsets(0, 0, 0, UiSpacing.MD.ordinal() * 4 + 4))
                        .build()));
            }
        }
        return column(children.toArray(UiNode[]::new)).toBuilder().key(key).build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    /** Renders nested rows selected and expanded by caller-owned identifiers. */
    public static UiNode tree(UiKey key, List<UiTreeItem> items, Set<String> expanded, String selected,
                              Consumer<Set<String>> onExpansionChanged, Consumer<String> onSelectionChanged) {
        List<UiNode> rows = new ArrayList<>();
        // One id set is shared across every depth, so ids must be unique across the whole rendered
        // tree, not just among siblings. Only expanded branches are walked, so ids under a
        // collapsed item are checked only once it is opened.
        appendTreeRows(key, List.copyOf(items), Set.copyOf(expanded), selected,
                onExpansionChanged, onSelectionChanged, 0, rows, new HashSet<>());
        return column(rows.toArray(UiNode[]::new)).toBuilder().key(key).build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    private static void appendTreeRows(UiKey key, List<UiTreeItem> items, Set<String> expanded, String selected,
                                       Consumer<Set<String>> expansionChanged, Consumer<String> selectionChanged,
                                       int depth, List<UiNode> rows, Set<String> ids) {
        for (UiTreeItem item : items) {
            if (!ids.add(item.id())) {
                throw new IllegalArgumentException("Duplicate tree id: " + item.id());
            }
            boolean open = expanded.contains(item.id());
            List<UiNode> controls = new ArrayList<>();
            // Only items with children get an expander. Unlike the accordion, toggling here never
            // clears other expanded ids, so any number of branches can be open.
            if (!item.children().isEmpty()) {
                Set<String> current = expanded;
                controls.add(button(key.child("expand-" + item.id()), open ? "▼" : "▶", () -> {
                    LinkedHashSet<String> next = new LinkedHashSet<>(current);
                    if (open) {
                        next.remove(item.id());
                    } else {
                        next.add(item.id());
                    }
                    expansionChanged.accept(Set.copyOf(next));
                }).withModifier(UiModifier.builder().size(UiSizeConstraints.fixed(20, 20))
                        .enabled(item.enabled())
                        .textPadding(0).textOffsetX(1.0d).textOffsetY(1.0d)
                        .narration(open
                                ? class_2561.method_48322("brecher_core.narration.collapse", "Collapse %s",
                                        item.label())
                                : class_2561.method_48322("brecher_core.narration.expand", "Expand %s",
                                        item.label()))
                        .build()));
            } else {
                // Keeps leaf labels aligned with expandable siblings
                controls.add(spacer(20, 20));
            }
            // Selection is shown by tone alone. Only the item whose id equals selected is
            // accented, and a null selected accents nothing.
            controls.add(button(key.child("select-" + item.id()), item.label(), () -> selectionChanged.accept(item.id()))
                    .withModifier(UiModifier.builder().size(UiSizeConstraints.grow(1.0F))
                            .enabled(item.enabled()).tone(item.id().equals(selected) ? UiTone.ACCENT : UiTone.DEFAULT).build()));
            // Each depth level indents the row 10 pixels on the left: a row at depth 2 gets a left
            // margin of 20.
            rows.add(row(controls.toArray(UiNode[]::new)).withModifier(UiModifier.builder()
                    .gap(UiSpacing.XS).margin(new UiInsets(0, 0, 0, depth * 10)).build()));
            if (open) {
                appendTreeRows(key, item.children(), expanded, selected, expansionChanged,
                        selectionChanged, depth + 1, rows, ids);
            }
        }
    }

    /** Renders a data table with sortable headers and optional row selection. */
    public static UiNode dataTable(UiKey key, UiDataTableSpec spec, List<UiDataRow> rows, Optional<UiSort> sort,
                                   Set<String> selection, Consumer<UiSort> onSort,
                                   Consumer<Set<String>> onSelection) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        rows = List.copyOf(rows);
        sort = Objects.requireNonNull(sort, "sort");
        selection = Set.copyOf(selection);
        Objects.requireNonNull(onSort, "onSort");
        Objects.requireNonNull(onSelection, "onSelection");
        List<UiTableColumn> columns = new ArrayList<>();
        List<UiNode> headers = new ArrayList<>();
        // A selectable table gets a leading fixed 24-pixel column and an empty header cell. This
        // keeps the header row and every data row the same width as the column list.
        boolean selectable = spec.selection() != UiDataTableSpec.Selection.NONE;
        if (selectable) {
            columns.add(UiTableColumn.fixed(24));
            headers.add(centerTableCell(text("")));
        }
        // Alias for the lambdas below, since sort is reassigned above and is not effectively
        // final.
        Optional<UiSort> currentSort = sort;
        for (UiDataColumn column : spec.columns()) {
            columns.add(column.width());
            // Only the column named by the current sort gets a suffix: " ▲" for ascending, " ▼"
            // for descending. Every other column gets an empty string.
            String sortIndicator = currentSort
                    .filter(value -> value.columnId().equals(column.id()))
                    .map(value -> value.direction() == UiSort.Direction.ASCENDING ? " ▲" : " ▼")
                    .orElse("");
            // Clicking the column that is already sorted toggles its direction. Clicking any other
            // sortable column starts a new ascending sort on that column.
            UiNode header = column.sortable()
                    ? button(key.child("sort-" + column.id()),
                            column.title().method_27661().method_27693(sortIndicator), () -> onSort.accept(
                                    currentSort.filter(value -> value.columnId().equals(column.id()))
                                            .map(UiSort::toggled)
                                            .orElse(new UiSort(column.id(), UiSort.Direction.ASCENDING))))
                    : heading(column.title());
            UiModifier.Builder headerModifier = header.modifier().toBuilder()
                    .align(header.modifier().horizontalAlignment(),
                            UiAlignment.Vertical.CENTER);
            if (column.sortable()) {
                headerModifier.controlSize(UiControlSize.DENSE)
                        .textPadding(3)
                        .textOffsetY(0.5d);
            }
            headers.add(header.withModifier(headerModifier.build()));
        }
        List<UiNode> tableRows = new ArrayList<>();
        // The header is always the first table row and carries no key. Data rows are keyed "row-"
        // plus their id, which is why row ids must be unique below.
        tableRows.add(tableRow(headers.toArray(UiNode[]::new)));
        HashSet<String> rowIds = new HashSet<>();
        Set<String> currentSelection = selection;
        for (UiDataRow row : rows) {
            if (!rowIds.add(row.id())) {
                throw new IllegalArgumentException("Duplicate data row id: " + row.id());
            }
            // Each row needs exactly one cell per declared data column. The selection cell is
            // added separately and is not counted here.
            if (row.cells().size() != spec.columns().size()) {
                throw new IllegalArgumentException("Row '" + row.id()
                        + "' cell count does not match columns");
            }
            List<UiNode> cells = new ArrayList<>();
            if (selectable) {
                // Reads the snapshot taken at build time, so the mark and the next set reflect the
                // selection this table was built with.
                cells.add(button(key.child("select-" + row.id()),
                                currentSelection.contains(row.id()) ? "✓" : "○", () -> {
                            LinkedHashSet<String> next = new LinkedHashSet<>(currentSelection);
                            if (next.contains(row.id())) {
                                next.remove(row.id());
                            } else {
                                // SINGLE mode clears the set before adding, so at most one row is
                                // selected. Clicking a selected row always deselects it, which can
                                // leave the selection empty.
                                if (spec.selection() == UiDataTableSpec.Selection.SINGLE) {
                                    next.clear();
                                }
                                next.add(row.id());
                            }
                            onSelection.accept(Set.copyOf(next));
                        }).withModifier(UiModifier.builder().enabled(row.enabled())
                                .align(
                                        UiAlignment.Horizontal.STRETCH,
                                        UiAlignment.Vertical.CENTER
                                )
                                .controlSize(UiControlSize.DENSE)
                                .textPadding(3)
                                .textOffsetY(0.5d)
                                .narration(class_2561.method_48322(
                                        "brecher_core.narration.select_row", "Select row %s", row.id()))
                                .build()));
            }
            row.cells().stream().map(Ui::insetTableCell).forEach(cells::add);
            tableRows.add(tableRow(cells.toArray(UiNode[]::new)).toBuilder()
                    .key(key.child("row-" + row.id()))
                    .build());
        }
        return table(columns, tableRows.toArray(UiNode[]::new)).toBuilder().key(key).build()
                .withModifier(UiModifier.builder().gap(1).build());
    }

    /** Centers a table cell vertically. */
    private static UiNode centerTableCell(UiNode cell) {
        UiModifier modifier = cell.modifier();
        return cell.withModifier(modifier.toBuilder()
                .align(modifier.horizontalAlignment(), UiAlignment.Vertical.CENTER)
                .build());
    }

    /** Centers a table cell vertically and adds three pixels of horizontal margin to any existing margin. */
    private static UiNode insetTableCell(UiNode cell) {
        UiModifier modifier = cell.modifier();
        UiInsets margin =
                modifier.margin().orElse(UiInsets.NONE);
        // Adds 3 to the left and right margins and keeps top and bottom unchanged. For example, an
        // existing left 2 and right 0 become 5 and 3.
        return cell.withModifier(modifier.toBuilder()
                .align(modifier.horizontalAlignment(), UiAlignment.Vertical.CENTER)
                .margin(new UiInsets(
                        margin.top(), margin.right() + 3, margin.bottom(), margin.left() + 3))
                .build());
    }

    /** Creates first, previous, status, next and last controls for a zero-based page index. */
    public static UiNode pagination(UiKey key, int pageIndex, int pageCount, Consumer<Integer> onPageChanged) {
        // pageIndex is zero-based and must lie in [0, pageCount). At least one page is required,
        // so a pageCount of 0 is rejected.
        if (pageCount < 1 || pageIndex < 0 || pageIndex >= pageCount) {
            throw new IllegalArgumentException("Invalid page state");
        }
        // First and previous are disabled on page 0, and next and last are disabled on the final
        // page. With a single page, all four are disabled.
        UiNode first = button(key.child("first"), "«", () -> onPageChanged.accept(0))
                .withModifier(compactPaginationButton(pageIndex > 0))
                .narration(class_2561.method_48321("brecher_core.pagination.first", "First page"));
        UiNode previous = button(key.child("previous"), "‹", () -> onPageChanged.accept(pageIndex - 1))
                .withModifier(compactPaginationButton(pageIndex > 0))
                .narration(class_2561.method_43471("spectatorMenu.previous_page"));
        // The indicator is one-based: pageIndex 0 with pageCount 5 reads as page 1 of 5.
        UiNode status = text(class_2561.method_43469("book.pageIndicator", Integer.valueOf(pageIndex + 1), Integer.valueOf(pageCount)))
                .withModifier(UiModifier.builder()
                        .size(UiSizeConstraints.grow(1.0F))
                        .align(UiAlignment.Horizontal.CENTER,
                                UiAlignment.Vertical.CENTER)
                        .build());
        UiNode next = button(key.child("next"), "›", () -> onPageChanged.accept(pageIndex + 1))
                .withModifier(compactPaginationButton(pageIndex + 1 < pageCount))
                .narration(class_2561.method_43471("spectatorMenu.next_page"));
        UiNode last = button(key.child("last"), "»", () -> onPageChanged.accept(pageCount - 1))
                .withModifier(compactPaginationButton(pageIndex + 1 < pageCount))
                .narration(class_2561.method_48321("brecher_core.pagination.last", "Last page"));
        return toolbar(first, previous, status, next, last).toBuilder().key(key).build();
    }

    /** Uses one compact button metric across every pagination glyph. */
    private static UiModifier compactPaginationButton(boolean enabled) {
        return UiModifier.builder()
                .enabled(enabled)
                .controlSize(UiControlSize.COMPACT)
                .textPadding(3)
                .textOffsetY(0.5d)
                .build();
    }

    /** Renders breadcrumb segments; the current id is rendered as a heading, the rest as buttons. */
    public static UiNode breadcrumbs(UiKey key, List<UiBreadcrumb> items, String currentId,
                                     Consumer<String> onActivate) {
        items = List.copyOf(items);
        // At least one crumb is required; List.copyOf also rejects a null list or null element.
        if (items.isEmpty()) {
            throw new IllegalArgumentException("Breadcrumbs cannot be empty");
        }
        List<UiNode> children = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < items.size(); index++) {
            UiBreadcrumb crumb = items.get(index);
            if (!ids.add(crumb.id())) {
                throw new IllegalArgumentException("Duplicate breadcrumb id: " + crumb.id());
            }
            // A separator precedes every crumb except the first, so n crumbs yield n - 1
            // separators.
            if (index > 0) {
                children.add(text("›"));
            }
            // The crumb whose id equals currentId is a plain heading and cannot be activated. If
            // no id matches, including when currentId is null, every crumb is a button.
            children.add(crumb.id().equals(currentId)
                    ? heading(crumb.label())
                    : button(key.child("crumb-" + crumb.id()), crumb.label(), () -> onActivate.accept(crumb.id()))
                            .withModifier(UiModifier.builder().enabled(crumb.enabled()).build()));
        }
        return flow(children.toArray(UiNode[]::new)).toBuilder().key(key).build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    private static UiNode toggle(UiKey key, class_2561 label, boolean selected,
                                 UiNodePayload.ToggleKind kind, UiNodeType type,
                                 Consumer<Boolean> onChanged) {
        // Checkbox and switch share this payload; the caller's kind and type alone decide which
        // control is built.
        return UiNode.builder(type, new UiNodePayload.Toggle(label, selected, kind, onChanged))
                .key(key).build();
    }

    private static UiNode container(UiNodeType type, UiNodePayload.ContainerKind kind,
                                    UiNode... children) {
        return UiNode.builder(type, new UiNodePayload.Container(kind))
                .children(Arrays.asList(children)).build();
    }

    private static UiNode growBody(UiNode body) {
        // Replaces any size the body already had with grow weight 1. The header and footer keep
        // their own sizing, so the body takes the remaining space.
        return body.withModifier(body.modifier().toBuilder()
                .size(UiSizeConstraints.grow(1.0F))
                .build());
    }

    private static class_2960 parse(String id) {
        class_2960 result = class_2960.method_12829(Objects.requireNonNull(id, "id"));
        // A null result means the id could not be parsed; it is reported as
        // IllegalArgumentException naming the id.
        if (result == null) {
            throw new IllegalArgumentException("Invalid resource location: " + id);
        }
        return result;
    }

    private static class_1799 stack(class_2960 id, int count) {
        // Zero and negative counts are rejected before the lookup. An unknown item id also throws
        // rather than producing a stack.
        if (count < 1) {
            throw new IllegalArgumentException("Item count must be positive");
        }
        class_1792 item = class_7923.field_41178.method_17966(Objects.requireNonNull(id, "item"))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
        return new class_1799(item, count);
    }
}
