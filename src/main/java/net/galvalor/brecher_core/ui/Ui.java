/*
 * Builds declarative UI trees as UiNode values through static factory methods, each of which picks
 * a UiNodeType and a matching UiNodePayload and attaches key, children and modifier through
 * UiNode.builder. Simple nodes (containers, text, inputs, buttons) map one to one onto a payload,
 * while composite widgets such as action lists, accordions, trees, data tables, pagination and
 * breadcrumbs are assembled from those same primitives with child keys derived from the caller's
 * key. Composite callbacks never change state themselves: each captures the state passed in at
 * build time, computes the next value, and hands a fresh copy to the caller's consumer. Task
 * helpers turn a UiTaskState into labels, enabled flags and tones, and item helpers resolve ids
 * through the built-in item registry.
 */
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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_core.ui.custom.CustomUiWidget;
import net.galvalor.brecher_core.ui.task.UiTaskState;

/**
 * Holds only static factories; every public method returns a newly built node and keeps no state
 * between calls.
 */
public final class Ui {
    /**
     * Private so the class cannot be instantiated.
     */
    private Ui() {
    }

    /**
     * Row, column, stack, panel, section, toolbar, list and tableRow differ only in the node type
     * and container kind passed to the shared container helper; children keep their argument
     * order.
     */
    public static UiNode row(UiNode... children) {
        return container(UiNodeType.ROW, UiNodePayload.ContainerKind.ROW, children);
    }

    public static UiNode column(UiNode... children) {
        return container(UiNodeType.COLUMN, UiNodePayload.ContainerKind.COLUMN, children);
    }

    public static UiNode stack(UiNode... children) {
        return container(UiNodeType.STACK, UiNodePayload.ContainerKind.STACK, children);
    }

    public static UiNode panel(UiNode... children) {
        return container(UiNodeType.PANEL, UiNodePayload.ContainerKind.PANEL, children);
    }

    /**
     * The single body is passed through growBody, so its size constraint becomes grow(1.0f) while
     * the rest of its modifier is kept.
     */
    public static UiNode page(UiNode body) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, growBody(body));
    }

    /**
     * Only the body is made to grow; the header keeps whatever size its own modifier gives it.
     */
    public static UiNode page(UiNode header, UiNode body) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, header, growBody(body));
    }

    /**
     * Children are ordered header, body, footer, and only the middle one is given the grow
     * constraint.
     */
    public static UiNode page(UiNode header, UiNode body, UiNode footer) {
        return container(UiNodeType.PAGE, UiNodePayload.ContainerKind.PAGE, header, growBody(body), footer);
    }

    public static UiNode section(UiNode... children) {
        return container(UiNodeType.SECTION, UiNodePayload.ContainerKind.SECTION, children);
    }

    public static UiNode toolbar(UiNode... children) {
        return container(UiNodeType.TOOLBAR, UiNodePayload.ContainerKind.TOOLBAR, children);
    }

    /**
     * Defaults the flow layout to UiFlowSpec.START.
     */
    public static UiNode flow(UiNode... children) {
        return flow(UiFlowSpec.START, children);
    }

    /**
     * Flow uses its own payload instead of the container helper so the spec can be carried with
     * it.
     */
    public static UiNode flow(UiFlowSpec spec, UiNode... children) {
        return UiNode.builder(UiNodeType.FLOW, new UiNodePayload.Flow(spec))
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * Defaults the form layout to UiFormSpec.AUTO.
     */
    public static UiNode form(UiNode... fields) {
        return form(UiFormSpec.AUTO, fields);
    }

    public static UiNode form(UiFormSpec spec, UiNode... fields) {
        return UiNode.builder(UiNodeType.FORM, new UiNodePayload.Form(spec))
                .children(Arrays.asList(fields))
                .build();
    }

    /**
     * A form field wraps exactly one control as its only child, with label and layout held in the
     * spec.
     */
    public static UiNode formField(UiFormFieldSpec spec, UiNode control) {
        return UiNode.builder(UiNodeType.FORM_FIELD, new UiNodePayload.FormField(spec))
                .child(control)
                .build();
    }

    /**
     * The plain string label is turned into a spec through UiFormFieldSpec.of.
     */
    public static UiNode formField(String label, UiNode control) {
        return formField(UiFormFieldSpec.of(label), control);
    }

    /**
     * Defaults the split to horizontal; the ratio is passed on unchanged and no range check
     * happens here.
     */
    public static UiNode splitPane(double ratio, UiNode first, UiNode second) {
        return splitPane(UiOrientation.HORIZONTAL, ratio, first, second);
    }

    /**
     * The two panes are added in order, so first is the leading pane for the chosen orientation.
     */
    public static UiNode splitPane(UiOrientation orientation, double ratio, UiNode first, UiNode second) {
        return UiNode.builder(UiNodeType.SPLIT_PANE,
                        new UiNodePayload.Container(UiNodePayload.ContainerKind.SPLIT_PANE, ratio, orientation))
                .child(first)
                .child(second)
                .build();
    }

    public static UiNode list(UiNode... rows) {
        return container(UiNodeType.LIST, UiNodePayload.ContainerKind.LIST, rows);
    }

    public static UiNode tableRow(UiNode... cells) {
        return container(UiNodeType.TABLE_ROW, UiNodePayload.ContainerKind.TABLE_ROW, cells);
    }

    /**
     * A fixed-column grid with an empty span list.
     */
    public static UiNode grid(int columns, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.fixed(columns, List.of()))
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * Spans are handed to Grid.fixed as given; matching them to the children is left to that
     * payload.
     */
    public static UiNode grid(int columns, List<Integer> spans, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.fixed(columns, spans))
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * Uses Grid.autoFit with a minimum cell width in place of a fixed column count, and an empty
     * span list.
     */
    public static UiNode autoGrid(int minimumCellWidth, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.autoFit(minimumCellWidth, List.of()))
                .children(Arrays.asList(children))
                .build();
    }

    public static UiNode autoGrid(int minimumCellWidth, List<Integer> spans, UiNode... children) {
        return UiNode.builder(UiNodeType.GRID, UiNodePayload.Grid.autoFit(minimumCellWidth, spans))
                .children(Arrays.asList(children))
                .build();
    }

    public static UiNode table(List<UiTableColumn> columns, UiNode... rows) {
        return UiNode.builder(UiNodeType.TABLE, new UiNodePayload.Table(columns))
                .children(Arrays.asList(rows))
                .build();
    }

    /**
     * Scrolls vertically only, since the payload is built as Scroll(false, true); the key is set
     * on the node.
     */
    public static UiNode scroll(UiKey key, UiNode child) {
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(false, true))
                .key(key)
                .child(child)
                .build();
    }

    /**
     * Lets the caller pick each scroll axis; the scrollbar policy is left to the Scroll payload's
     * two-argument form.
     */
    public static UiNode scroll(UiKey key, boolean horizontal, boolean vertical, UiNode child) {
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(horizontal, vertical))
                .key(key)
                .child(child)
                .build();
    }

    /**
     * Same as the axis form, but with an explicit scrollbar policy.
     */
    public static UiNode scroll(
            UiKey key,
            boolean horizontal,
            boolean vertical,
            UiScrollbarPolicy scrollbarPolicy,
            UiNode child
    ) {
        return UiNode.builder(UiNodeType.SCROLL, new UiNodePayload.Scroll(horizontal, vertical, scrollbarPolicy))
                .key(key)
                .child(child)
                .build();
    }

    /**
     * Every child must carry a key, and keys must be distinct, because the spec validates against
     * the set of child keys.
     */
    public static UiNode adaptive(UiAdaptiveSpec spec, UiNode... children) {
        Objects.requireNonNull(spec, "spec");
        // The children are copied into a list, so later changes to the caller's array do not reach
        // the node.
        var canonical = List.copyOf(Arrays.asList(Objects.requireNonNull(children, "children")));
        // A LinkedHashSet keeps child order, so validateChildren sees keys in the same order as
        // the children; for keys a, b, a the second add returns false and the call fails.
        var keys = new LinkedHashSet<UiKey>();
        for (var child : canonical) {
            var key = Objects.requireNonNull(child, "adaptive child").key().orElseThrow(
                    () -> new IllegalArgumentException("Adaptive children require stable keys"));
            if (!keys.add(key)) throw new IllegalArgumentException("Duplicate adaptive child key: " + key);
        }
        // Spec validation runs only after the key and duplicate checks have passed.
        spec.validateChildren(keys);
        return UiNode.builder(UiNodeType.ADAPTIVE, new UiNodePayload.Adaptive(spec))
                .children(canonical)
                .build();
    }

    /**
     * Default text is a single line that ends with an ellipsis when it does not fit.
     */
    public static UiNode text(Component text) {
        return text(text, UiNodePayload.TextOverflow.ELLIPSIS, 1);
    }

    public static UiNode text(String text) {
        return text(Component.literal(Objects.requireNonNull(text, "text")));
    }

    /**
     * Wrapping text is given Integer.MAX_VALUE as its line limit, so it wraps without a practical
     * cap.
     */
    public static UiNode wrappedText(Component text) {
        return text(text, UiNodePayload.TextOverflow.WRAP, Integer.MAX_VALUE);
    }

    public static UiNode wrappedText(String text) {
        return wrappedText(Component.literal(Objects.requireNonNull(text, "text")));
    }

    /**
     * The final false in the Text payload marks plain text; heading passes true with the same
     * payload type.
     */
    public static UiNode text(Component text, UiNodePayload.TextOverflow overflow, int maxLines) {
        return UiNode.builder(UiNodeType.TEXT, new UiNodePayload.Text(text, overflow, maxLines, false)).build();
    }

    /**
     * A heading is one line with ellipsis overflow and the heading flag set.
     */
    public static UiNode heading(Component text) {
        return UiNode.builder(UiNodeType.HEADING,
                new UiNodePayload.Text(text, UiNodePayload.TextOverflow.ELLIPSIS, 1, true)).build();
    }

    public static UiNode heading(String text) {
        return heading(Component.literal(Objects.requireNonNull(text, "text")));
    }

    /**
     * Horizontal divider with no size override, unlike the vertical one.
     */
    public static UiNode divider() {
        return UiNode.builder(UiNodeType.DIVIDER, new UiNodePayload.Divider(UiOrientation.HORIZONTAL)).build();
    }

    /**
     * Pins the divider's width to 1 through width(1, 1, 1), so layout cannot widen it.
     */
    public static UiNode verticalDivider() {
        return UiNode.builder(UiNodeType.DIVIDER, new UiNodePayload.Divider(UiOrientation.VERTICAL))
                .modifier(UiModifier.builder().size(UiSizeConstraints.width(1, 1, 1)).build())
                .build();
    }

    /**
     * A spacer has an empty payload; its whole effect comes from the fixed size on its modifier.
     */
    public static UiNode spacer(int width, int height) {
        return UiNode.builder(UiNodeType.SPACER, UiNodePayload.Empty.INSTANCE)
                .modifier(UiModifier.builder().size(UiSizeConstraints.fixed(width, height)).build())
                .build();
    }

    /**
     * Defaults to a grow weight of 1.
     */
    public static UiNode flexSpacer() {
        return flexSpacer(1f);
    }

    /**
     * The weight goes into a grow constraint, so flex spacers in one container share free space by
     * weight.
     */
    public static UiNode flexSpacer(float weight) {
        return UiNode.builder(UiNodeType.SPACER, UiNodePayload.Empty.INSTANCE)
                .modifier(UiModifier.builder().size(UiSizeConstraints.grow(weight)).build())
                .build();
    }

    /**
     * The tone is stored on the modifier, not in the Badge payload.
     */
    public static UiNode badge(Component text, UiTone tone) {
        return UiNode.builder(UiNodeType.BADGE, new UiNodePayload.Badge(text))
                .modifier(UiModifier.builder().tone(tone).build())
                .build();
    }

    public static UiNode badge(String text, UiTone tone) {
        return badge(Component.literal(text), tone);
    }

    /**
     * Progress keeps a plain value, while meter goes through UiMeterSpec and can also be
     * indeterminate or segmented.
     */
    public static UiNode progress(double value) {
        return UiNode.builder(UiNodeType.PROGRESS, new UiNodePayload.Progress(value)).build();
    }

    public static UiNode meter(double value) {
        return meter(UiMeterSpec.determinate(value));
    }

    public static UiNode indeterminateMeter() {
        return meter(UiMeterSpec.indeterminate());
    }

    /**
     * Passes segment count and active count straight to UiMeterSpec.segmented; any range checks
     * live there.
     */
    public static UiNode segmentedMeter(int segments, int activeSegments) {
        return meter(UiMeterSpec.segmented(segments, activeSegments));
    }

    public static UiNode meter(UiMeterSpec spec) {
        return UiNode.builder(UiNodeType.METER, new UiNodePayload.Meter(spec)).build();
    }

    public static UiNode statusRow(Component label, Component value) {
        return UiNode.builder(UiNodeType.STATUS_ROW, new UiNodePayload.StatusRow(label, value)).build();
    }

    public static UiNode statusRow(String label, String value) {
        return statusRow(Component.literal(label), Component.literal(value));
    }

    /**
     * The source width and height describe the whole texture drawn at the given scale.
     */
    public static UiNode image(ResourceLocation texture, int sourceWidth, int sourceHeight,
                               UiNodePayload.ImageScale scale) {
        return UiNode.builder(UiNodeType.IMAGE,
                new UiNodePayload.Image(texture, sourceWidth, sourceHeight, scale)).build();
    }

    /**
     * Draws only the u, v region of regionWidth by regionHeight from a texture of the given full
     * size.
     */
    public static UiNode imageRegion(ResourceLocation texture, int textureWidth, int textureHeight,
                                     int u, int v, int regionWidth, int regionHeight,
                                     UiNodePayload.ImageScale scale) {
        return UiNode.builder(UiNodeType.IMAGE,
                new UiNodePayload.Image(texture, textureWidth, textureHeight, u, v,
                        regionWidth, regionHeight, scale)).build();
    }

    public static UiNode icon(ResourceLocation texture, int size) {
        return UiNode.builder(UiNodeType.ICON, new UiNodePayload.Icon(texture, size)).build();
    }

    /**
     * The icon is named, not given as a texture; the name is resolved from the active theme
     * elsewhere.
     */
    public static UiNode themeIcon(String name, int size) {
        return UiNode.builder(UiNodeType.THEME_ICON, new UiNodePayload.ThemeIcon(name, size)).build();
    }

    /**
     * The false flag in the Item payload marks a bare item; itemSlot passes true for a slotted
     * look.
     */
    public static UiNode item(ItemStack stack) {
        return UiNode.builder(UiNodeType.ITEM, new UiNodePayload.Item(stack, false)).build();
    }

    /**
     * Adds a tooltip policy and tooltip to the bare item form.
     */
    public static UiNode item(
            ItemStack stack,
            UiItemTooltipPolicy policy,
            UiTooltip tooltip
    ) {
        return UiNode.builder(UiNodeType.ITEM, new UiNodePayload.Item(stack, false, policy, tooltip)).build();
    }

    /**
     * Builds the stack through stack, which rejects counts below 1 and ids missing from the item
     * registry.
     */
    public static UiNode item(ResourceLocation item, int count) {
        return item(stack(item, count));
    }

    /**
     * The string id is parsed first, so a malformed id throws IllegalArgumentException before the
     * registry lookup.
     */
    public static UiNode item(String itemId, int count) {
        return item(parse(itemId), count);
    }

    public static UiNode itemSlot(ItemStack stack) {
        return UiNode.builder(UiNodeType.ITEM_SLOT, new UiNodePayload.Item(stack, true)).build();
    }

    public static UiNode itemSlot(
            ItemStack stack,
            UiItemTooltipPolicy policy,
            UiTooltip tooltip
    ) {
        return UiNode.builder(UiNodeType.ITEM_SLOT, new UiNodePayload.Item(stack, true, policy, tooltip)).build();
    }

    /**
     * Same validation as the item form: positive count and a registered item.
     */
    public static UiNode itemSlot(ResourceLocation item, int count) {
        return itemSlot(stack(item, count));
    }

    /**
     * Children are passed on to the custom widget node, and the key gives it an identity.
     */
    public static UiNode customWidget(UiKey key, CustomUiWidget widget, UiNode... children) {
        return UiNode.builder(UiNodeType.CUSTOM_WIDGET, new UiNodePayload.Custom(widget))
                .key(key)
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * Text button: no icon (null) and the false flag mark it as a label button, with default
     * overflow.
     */
    public static UiNode button(UiKey key, Component label, Runnable action) {
        return UiNode.builder(UiNodeType.BUTTON, new UiNodePayload.Button(label, null, action, false))
                .key(key)
                .build();
    }

    /**
     * Lets the label wrap up to maxLines lines instead of using the default overflow.
     */
    public static UiNode wrappedButton(UiKey key, Component label, int maxLines, Runnable action) {
        return UiNode.builder(UiNodeType.BUTTON,
                new UiNodePayload.Button(label, null, action, false,
                        UiNodePayload.TextOverflow.WRAP, maxLines)).key(key).build();
    }

    public static UiNode wrappedButton(UiKey key, String label, int maxLines, Runnable action) {
        return wrappedButton(key, Component.literal(label), maxLines, action);
    }

    public static UiNode button(UiKey key, String label, Runnable action) {
        return button(key, Component.literal(label), action);
    }

    /**
     * An icon button gets an empty label, so its narration is set on the modifier to give it an
     * accessible name.
     */
    public static UiNode iconButton(
            UiKey key,
            ResourceLocation icon,
            Component narration,
            Runnable action
    ) {
        var modifier = UiModifier.builder().narration(narration).build();
        return UiNode.builder(UiNodeType.ICON_BUTTON,
                        new UiNodePayload.Button(Component.empty(), icon, action, true))
                .key(key)
                .modifier(modifier)
                .build();
    }

    /**
     * Makes the whole group of children a single clickable area that runs action.
     */
    public static UiNode actionSurface(UiKey key, Runnable action, UiNode... children) {
        return UiNode.builder(UiNodeType.ACTION_SURFACE, new UiNodePayload.ActionSurface(action))
                .key(key)
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * The card shows the given selected state; clicking reports a new value through onChanged
     * without changing the node.
     */
    public static UiNode selectableCard(
            UiKey key,
            boolean selected,
            Consumer<Boolean> onChanged,
            UiNode... children
    ) {
        return UiNode.builder(UiNodeType.SELECTABLE_CARD,
                        new UiNodePayload.SelectableCard(selected, onChanged))
                .key(key)
                .children(Arrays.asList(children))
                .build();
    }

    /**
     * Checkbox and toggle share the private toggle helper and differ only in ToggleKind and
     * UiNodeType.
     */
    public static UiNode checkbox(UiKey key, Component label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, label, selected, UiNodePayload.ToggleKind.CHECKBOX, UiNodeType.CHECKBOX, onChanged);
    }

    public static UiNode checkbox(UiKey key, String label, boolean selected, Consumer<Boolean> onChanged) {
        return checkbox(key, Component.literal(label), selected, onChanged);
    }

    public static UiNode toggle(UiKey key, Component label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, label, selected, UiNodePayload.ToggleKind.SWITCH, UiNodeType.TOGGLE, onChanged);
    }

    public static UiNode toggle(UiKey key, String label, boolean selected, Consumer<Boolean> onChanged) {
        return toggle(key, Component.literal(label), selected, onChanged);
    }

    /**
     * The selected value is a string, matched against the options; the node does not check that it
     * exists among the choices.
     */
    public static UiNode radioGroup(UiKey key, List<UiOption> choices, String selected, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.RADIO_GROUP, new UiNodePayload.RadioGroup(choices, selected, onChanged))
                .key(key)
                .build();
    }

    public static UiNode select(UiKey key, List<UiOption> choices, String selected, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.SELECT, new UiNodePayload.Select(choices, selected, onChanged))
                .key(key)
                .build();
    }

    /**
     * Range, step and value are passed to the Slider payload unchecked.
     */
    public static UiNode slider(UiKey key, double minimum, double maximum, double step, double value, Consumer<Double> onChanged) {
        return UiNode.builder(UiNodeType.SLIDER,
                        new UiNodePayload.Slider(minimum, maximum, step, value, onChanged))
                .key(key)
                .build();
    }

    /**
     * This form needs a non-null formatter to turn the slider value into its displayed text.
     */
    public static UiNode slider(
            UiKey key,
            double minimum,
            double maximum,
            double step,
            double value,
            DoubleFunction<Component> formatter,
            Consumer<Double> onChanged
    ) {
        return UiNode.builder(UiNodeType.SLIDER,
                        new UiNodePayload.Slider(minimum, maximum, step, value, onChanged,
                                Objects.requireNonNull(formatter, "formatter")))
                .key(key)
                .build();
    }

    /**
     * Defaults the maximum length to 256 characters.
     */
    public static UiNode textField(UiKey key, String value, Component hint, Consumer<String> onChanged) {
        return textField(key, value, hint, 256, onChanged);
    }

    public static UiNode textField(UiKey key, String value, String hint, Consumer<String> onChanged) {
        return textField(key, value, Component.literal(hint), onChanged);
    }

    public static UiNode textField(UiKey key, String value, Component hint, int maxLength, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TEXT_FIELD,
                        new UiNodePayload.TextInput(value, hint, maxLength,
                                UiNodePayload.InputKind.TEXT_FIELD, onChanged))
                .key(key)
                .build();
    }

    /**
     * The submit handler is required here, while the other text field forms have none.
     */
    public static UiNode textField(
            UiKey key,
            String value,
            Component hint,
            int maxLength,
            Consumer<String> onChanged,
            Consumer<String> onSubmit
    ) {
        return UiNode.builder(UiNodeType.TEXT_FIELD,
                        new UiNodePayload.TextInput(value, hint, maxLength,
                                UiNodePayload.InputKind.TEXT_FIELD, onChanged,
                                Objects.requireNonNull(onSubmit, "onSubmit")))
                .key(key)
                .build();
    }

    /**
     * Shares the TextInput payload with the text field, marked by InputKind.TEXT_AREA.
     */
    public static UiNode textArea(UiKey key, String value, Component hint, int maxLength, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TEXT_AREA,
                        new UiNodePayload.TextInput(value, hint, maxLength,
                                UiNodePayload.InputKind.TEXT_AREA, onChanged))
                .key(key)
                .build();
    }

    /**
     * Bounds for the number field come from UiNumberRange, not from separate arguments.
     */
    public static UiNode numberField(UiKey key, double value, UiNumberRange range, Consumer<Double> onChanged) {
        return UiNode.builder(UiNodeType.NUMBER_FIELD,
                        new UiNodePayload.NumericInput(value, range, onChanged))
                .key(key)
                .build();
    }

    /**
     * With allowClear the field may report an empty Optional to mean no binding.
     */
    public static UiNode keybindField(
            UiKey key,
            Optional<UiKeyChord> value,
            boolean allowClear,
            Consumer<Optional<UiKeyChord>> onChanged
    ) {
        return UiNode.builder(UiNodeType.KEYBIND_FIELD,
                        new UiNodePayload.KeybindInput(value, allowClear, onChanged))
                .key(key)
                .build();
    }

    /**
     * A null value becomes an empty Optional, and clearing is always allowed in this form.
     */
    public static UiNode keybindField(
            UiKey key,
            UiKeyChord value,
            Consumer<Optional<UiKeyChord>> onChanged
    ) {
        return keybindField(key, Optional.ofNullable(value), true, onChanged);
    }

    /**
     * Each string is wrapped with UiOption::of, so one string serves as both the value and the
     * label source.
     */
    public static UiNode tabs(UiKey key, List<String> choices, String selected, Consumer<String> onChanged) {
        return tabsOptions(key, choices.stream().map(UiOption::of).toList(), selected, onChanged);
    }

    public static UiNode tabsOptions(UiKey key, List<UiOption> choices, String selected, Consumer<String> onChanged) {
        return UiNode.builder(UiNodeType.TABS, new UiNodePayload.Tabs(choices, selected, onChanged))
                .key(key)
                .build();
    }

    /**
     * The rows are children, and the selected value is a string that identifies one row.
     */
    public static UiNode selectableList(UiKey key, String selected, Consumer<String> onChanged, UiNode... rows) {
        return UiNode.builder(UiNodeType.SELECTABLE_LIST, new UiNodePayload.SelectableList(selected, onChanged))
                .key(key)
                .children(Arrays.asList(rows))
                .build();
    }

    public static UiNode menuCanvas(UiKey key, int width, int height) {
        return UiNode.builder(UiNodeType.MENU_CANVAS, new UiNodePayload.MenuCanvas(width, height))
                .key(key)
                .build();
    }

    /**
     * Rows are produced once, at build time, by materializeRows; the list form uses 1 column, a
     * minimum cell width of 1 and no table columns.
     */
    public static <T> UiNode virtualList(UiKey key, UiVirtualListSpec<T> spec) {
        Objects.requireNonNull(spec, "spec");
        return UiNode.builder(UiNodeType.VIRTUAL_LIST, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.LIST, spec.extentMode(), spec.estimatedExtent(),
                        spec.overscan(), 1, 1, List.of()))
                .key(key).children(spec.materializeRows()).build();
    }

    /**
     * The grid form takes extent mode, estimated extent, overscan and the rows from the nested
     * item spec, and takes columns and cell width from the grid spec.
     */
    public static <T> UiNode virtualGrid(UiKey key, UiVirtualGridSpec<T> spec) {
        Objects.requireNonNull(spec, "spec");
        return UiNode.builder(UiNodeType.VIRTUAL_GRID, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.GRID, spec.items().extentMode(),
                        spec.items().estimatedExtent(), spec.items().overscan(), spec.columns(),
                        spec.minimumCellWidth(), List.of()))
                .key(key).children(spec.items().materializeRows()).build();
    }

    /**
     * Same as the virtual list, but the table columns are carried in the payload.
     */
    public static <T> UiNode virtualDataTable(
            UiKey key, List<UiTableColumn> columns, UiVirtualListSpec<T> rows
    ) {
        Objects.requireNonNull(rows, "rows");
        return UiNode.builder(UiNodeType.VIRTUAL_DATA_TABLE, new UiNodePayload.Virtualized(
                        UiNodePayload.VirtualKind.DATA_TABLE, rows.extentMode(),
                        rows.estimatedExtent(), rows.overscan(), 1, 1, columns))
                .key(key).children(rows.materializeRows()).build();
    }

    /**
     * While the task is busy the button is disabled and its label gains a trailing ellipsis;
     * otherwise the label is shown as given.
     */
    public static UiNode busyButton(
            UiKey key,
            Component label,
            UiTaskState<?> task,
            Runnable action
    ) {
        Objects.requireNonNull(task, "task");
        // The label is copied before appending, so the caller's component is left unchanged.
        var visibleLabel = task.busy()
                ? label.copy().append(" \u2026")
                : label;
        // Narration announces the label followed by a dash and Pending while busy, so screen
        // readers hear why the button is disabled.
        return button(key, visibleLabel, action).withModifier(
                UiModifier.builder()
                        .enabled(!task.busy())
                        .narration(task.busy()
                                ? label.copy().append(" \u2014 ").append(Component.translatableWithFallback(
                                "brecher_core.task.pending", "Pending"))
                                : label)
                        .build());
    }

    /**
     * Disables the surface and its click action for as long as the task is busy.
     */
    public static UiNode busyActionSurface(
            UiKey key,
            UiTaskState<?> task,
            Runnable action,
            UiNode... children
    ) {
        Objects.requireNonNull(task, "task");
        return actionSurface(key, action, children).withModifier(
                UiModifier.builder().enabled(!task.busy()).build());
    }

    /**
     * Maps each task state to a status row with a tone: Idle has none, Pending is INFORMATION,
     * Succeeded is SUCCESS and Failed is DANGER.
     */
    public static UiNode taskStatus(UiTaskState<?> task) {
        Objects.requireNonNull(task, "task");
        var status = Component.translatableWithFallback("brecher_core.task.status", "Status");
        if (task instanceof UiTaskState.Idle) {
            return statusRow(status, Component.translatableWithFallback("brecher_core.task.idle", "Idle"));
        }
        if (task instanceof UiTaskState.Pending) {
            return statusRow(status, Component.translatableWithFallback("brecher_core.task.pending", "Pending"))
                    .tone(UiTone.INFORMATION);
        }
        if (task instanceof UiTaskState.Succeeded) {
            return statusRow(status, Component.translatableWithFallback(
                            "brecher_core.task.succeeded", "Succeeded"))
                    .tone(UiTone.SUCCESS);
        }
        // Any state not matched above is cast to Failed; its error component becomes the value,
        // and the label changes from Status to Failed.
        var failed = (UiTaskState.Failed<?>) task;
        return statusRow(Component.translatableWithFallback("brecher_core.task.failed", "Failed"), failed.error())
                .tone(UiTone.DANGER);
    }

    /**
     * Uses a translated Retry label with a fallback.
     */
    public static UiNode retryAction(
            UiKey key,
            UiTaskState<?> task,
            Runnable retry
    ) {
        return retryAction(key, Component.translatableWithFallback("brecher_core.task.retry", "Retry"),
                task, retry);
    }

    /**
     * Retry is enabled only when the task is in the Failed state.
     */
    public static UiNode retryAction(
            UiKey key,
            Component label,
            UiTaskState<?> task,
            Runnable retry
    ) {
        return button(key, label, retry).withModifier(
                UiModifier.builder().enabled(task instanceof UiTaskState.Failed<?>).build());
    }

    public static UiNode resetTaskAction(UiKey key, Runnable reset) {
        return resetTaskAction(key, Component.translatableWithFallback("brecher_core.task.reset", "Reset"), reset);
    }

    /**
     * Reset is a plain button that stays enabled whatever the task state.
     */
    public static UiNode resetTaskAction(UiKey key, Component label, Runnable reset) {
        return button(key, label, reset);
    }

    /**
     * Builds a keyed column of compact, wrapping buttons, one per action, with optional numbering
     * and digit shortcuts.
     */
    public static UiNode actionList(
            UiKey key,
            UiActionListSpec spec,
            List<UiAction> actions
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        // The action list is copied, so later changes to the caller's list do not affect it; an
        // empty list is rejected.
        var canonical = List.copyOf(Objects.requireNonNull(actions, "actions"));
        if (canonical.isEmpty()) throw new IllegalArgumentException("Action list cannot be empty");

        var ids = new HashSet<String>();
        var buttons = new ArrayList<UiNode>();
        // Counts enabled actions seen so far, so that only the first enabled action gets initial
        // focus.
        int enabledIndex = 0;
        for (int i = 0; i < canonical.size(); i++) {
            var action = Objects.requireNonNull(canonical.get(i), "action");
            // Action ids must be unique, since each one names a child key.
            if (!ids.add(action.id())) {
                throw new IllegalArgumentException("Duplicate action id: " + action.id());
            }
            // Numbered labels are 1-based, so the third action reads "3. " followed by its label.
            var label = spec.numbered()
                    ? Component.literal((i + 1) + ". ").append(action.label())
                    : action.label();
            var button = wrappedButton(key.child(actionKeySegment(action.id())), label,
                    spec.maxLines(), action.action());
            // Starts from the wrapped button's own modifier and overrides enabled state, focus,
            // alignment, text layout and size.
            var modifier = button.modifier().toBuilder()
                    .enabled(action.enabled())
                    // The first enabled action receives initial focus.
                    .initialFocus(action.enabled() && enabledIndex++ == 0)
                    .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.CENTER)
                    .textAlign(UiAlignment.Horizontal.START)
                    .textScale(0.85)
                    .textPadding(3)
                    .textOffsetY(0.5)
                    .controlSize(UiControlSize.COMPACT)
                    .tooltip(action.tooltip());
            // An action's own shortcut wins; otherwise numbered lists bind digits 1 to 9 to the
            // first nine actions, and the tenth action onward gets none.
            var shortcut = action.shortcut() != null ? action.shortcut()
                    : spec.numbered() && i < 9 ? UiKeyChord.digit(i + 1) : null;
            if (shortcut != null) modifier.shortcut(shortcut);
            buttons.add(button.withModifier(modifier.build()));
        }
        // The column takes the list's key and a small gap, and the buttons' keys hang below that
        // same key.
        return column(buttons.toArray(UiNode[]::new)).toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder().gap(UiSpacing.SM).build());
    }

    /**
     * Escapes '%' before '/', so the escape added by the second replace is not escaped again; for
     * example, "a/b%" becomes "action-a%2Fb%25" and distinct ids stay distinct.
     */
    private static String actionKeySegment(String id) {
        return "action-" + id.replace("%", "%25").replace("/", "%2F");
    }

    /**
     * Builds a column of header rows, with each expanded section's content placed under its
     * header; expansion state belongs to the caller.
     */
    public static UiNode accordion(
            UiKey key,
            UiAccordionSpec spec,
            List<UiAccordionSection> sections,
            Set<String> expanded,
            Consumer<Set<String>> onExpansionChanged
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        // Both inputs are copied, so the toggle lambdas capture snapshots taken at build time.
        sections = List.copyOf(sections);
        expanded = Set.copyOf(expanded);

        var children = new ArrayList<UiNode>();
        var ids = new HashSet<String>();
        for (var section : sections) {
            if (!ids.add(section.id())) {
                throw new IllegalArgumentException("Duplicate accordion id: " + section.id());
            }

            // Open is computed once per section, so each toggle reflects the state at build time,
            // not at click time.
            boolean open = expanded.contains(section.id());
            // Expanded is reassigned above, so it is not effectively final; this alias lets the
            // lambda capture it.
            var current = expanded;
            // Closing removes only this id; opening in single mode first clears the set, so with
            // {a} open and b clicked the caller gets {b}, and in multiple mode {a, b}.
            Runnable toggle = () -> {
                var next = new LinkedHashSet<>(current);
                if (open) {
                    next.remove(section.id());
                } else {
                    if (!spec.multiple()) {
                        next.clear();
                    }
                    next.add(section.id());
                }
                onExpansionChanged.accept(Set.copyOf(next));
            };

            // The arrow is a 20-wide button with a down or right glyph; its narration says
            // Collapse or Expand with the section label, since the glyph alone has no meaning when
            // read aloud.
            UiNode arrow = button(key.child("toggle-" + section.id()), open ? "\u25bc" : "\u25b6", toggle)
                    .withModifier(
                            UiModifier.builder()
                                    .enabled(section.enabled())
                                    .size(UiSizeConstraints.width(20, 20, 20))
                                    .controlSize(UiControlSize.STANDARD)
                                    .textPadding(0)
                                    .textOffsetX(1.0)
                                    .textOffsetY(1.0)
                                    .narration(
                                            open
                                                    ? Component.translatableWithFallback("brecher_core.narration.collapse",
                                                    "Collapse %s", section.label())
                                                    : Component.translatableWithFallback("brecher_core.narration.expand",
                                                    "Expand %s", section.label()))
                                    .build()
                    );

            // The header label runs the same toggle and grows to fill the rest of the row.
            UiNode label = button(key.child("header-" + section.id()), section.label(), toggle)
                    .withModifier(UiModifier.builder()
                            .enabled(section.enabled())
                            .size(UiSizeConstraints.grow(1.0f))
                            .controlSize(UiControlSize.STANDARD)
                            .build());

            children.add(
                    row(arrow, label).withModifier(
                            UiModifier.builder().gap(UiSpacing.XS).build()));

            // A disabled section only disables its buttons; its content is still shown if the
            // section is in the expanded set.
            if (open) {
                children.add(
                        section.content().withModifier(
                                section.content().modifier().toBuilder()
                                        .margin(new UiInsets(0, 0, 0, UiSpacing.MD.ordinal() * 4 + 4))
                                        .build()
                        )
                );
            }
        }

        return column(children.toArray(new UiNode[0]))
                .toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    /**
     * Flattens the visible part of the item tree into one keyed column of rows, depth first.
     */
    public static UiNode tree(
            UiKey key,
            List<UiTreeItem> items,
            Set<String> expanded,
            String selected,
            Consumer<Set<String>> onExpansionChanged,
            Consumer<String> onSelectionChanged
    ) {
        List<UiNode> rows = new ArrayList<>();
        // Items and the expanded set are copied once and shared by every level of the recursion,
        // together with one id set.
        appendTreeRows(key, List.copyOf(items), Set.copyOf(expanded), selected,
                onExpansionChanged, onSelectionChanged, 0, rows, new HashSet<>());

        return column(rows.toArray(new UiNode[0]))
                .toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    private static void appendTreeRows(
            UiKey key,
            List<UiTreeItem> items,
            Set<String> expanded,
            String selected,
            Consumer<Set<String>> expansion,
            Consumer<String> selection,
            int depth,
            List<UiNode> rows,
            Set<String> ids
    ) {
        // Ids are checked across every row emitted so far, but items under a collapsed node are
        // never visited, so their ids are not checked.
        for (var item : items) {
            if (!ids.add(item.id())) {
                throw new IllegalArgumentException("Duplicate tree id: " + item.id());
            }

            boolean open = expanded.contains(item.id());

            var controls = new ArrayList<UiNode>();

            // Leaf rows get a 20 by 20 spacer where the expander would be, so labels at the same
            // depth line up.
            if (item.children().isEmpty()) {
                controls.add(spacer(20, 20));
            } else {
                controls.add(
                        button(
                                key.child("expand-" + item.id()),
                                open ? "\u25bc" : "\u25b6",
                                () -> {
                                    // Unlike the accordion, several tree nodes may be open at
                                    // once, so opening never clears the set.
                                    var next = new LinkedHashSet<>(expanded);
                                    if (open) {
                                        next.remove(item.id());
                                    } else {
                                        next.add(item.id());
                                    }
                                    expansion.accept(Set.copyOf(next));
                                }
                        ).withModifier(UiModifier.builder()
                                .size(UiSizeConstraints.fixed(20, 20))
                                .enabled(item.enabled())
                                .textPadding(0)
                                .textOffsetX(1.0)
                                .textOffsetY(1.0)
                                .narration(
                                        open
                                                ? Component.translatableWithFallback("brecher_core.narration.collapse",
                                                "Collapse %s", item.label())
                                                : Component.translatableWithFallback("brecher_core.narration.expand",
                                                "Expand %s", item.label()))
                                .build())
                );
            }

            // The selected item is marked with the ACCENT tone; all other items use DEFAULT.
            UiNode label = button(
                    key.child("select-" + item.id()),
                    item.label(),
                    () -> selection.accept(item.id())
            ).withModifier(UiModifier.builder()
                    .size(UiSizeConstraints.grow(1.0f))
                    .enabled(item.enabled())
                    .tone(item.id().equals(selected) ? UiTone.ACCENT : UiTone.DEFAULT)
                    .build());

            controls.add(label);

            // Each level indents the row by 10 on the left, so a depth-2 row gets a left margin of
            // 20.
            rows.add(
                    row(controls.toArray(new UiNode[0]))
                            .withModifier(UiModifier.builder()
                                    .gap(UiSpacing.XS)
                                    .margin(new UiInsets(0, 0, 0, depth * 10))
                                    .build())
            );

            // Children are added right after their parent row, and only while the parent is
            // expanded.
            if (open) {
                appendTreeRows(
                        key,
                        item.children(),
                        expanded,
                        selected,
                        expansion,
                        selection,
                        depth + 1,
                        rows,
                        ids
                );
            }
        }
    }

    /**
     * Builds a table whose first row is a header of titles or sort buttons, followed by one keyed
     * row per data row, with an optional leading selection column.
     */
    public static UiNode dataTable(
            UiKey key,
            UiDataTableSpec spec,
            List<UiDataRow> rows,
            Optional<UiSort> sort,
            Set<String> selection,
            Consumer<UiSort> onSort,
            Consumer<Set<String>> onSelection
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        // Rows and selection are copied, so the click lambdas capture the state at build time.
        rows = List.copyOf(rows);
        sort = Objects.requireNonNull(sort, "sort");
        selection = Set.copyOf(selection);
        Objects.requireNonNull(onSort, "onSort");
        Objects.requireNonNull(onSelection, "onSelection");

        var widths = new ArrayList<UiTableColumn>();
        var header = new ArrayList<UiNode>();

        // Any selection mode other than NONE adds a fixed 24-wide column, with an empty,
        // vertically centered header cell.
        boolean selectable = spec.selection() != UiDataTableSpec.Selection.NONE;
        if (selectable) {
            widths.add(UiTableColumn.fixed(24));
            header.add(centerTableCell(text("")));
        }

        // The sort parameter is reassigned above, so this final alias is what the lambdas capture.
        var currentSort = sort;
        for (UiDataColumn column : spec.columns()) {
            widths.add(column.width());

            // Only the currently sorted column shows an up or down arrow, depending on its
            // direction.
            String indicator = currentSort
                    .filter(value -> value.columnId().equals(column.id()))
                    .map(value -> value.direction() == UiSort.Direction.ASCENDING ? " ▲" : " ▼")
                    .orElse("");

            // Clicking the active sort column reports its toggled sort; clicking any other
            // sortable column reports a new ascending sort on that column.
            UiNode cell = column.sortable()
                    ? button(
                    key.child("sort-" + column.id()),
                    column.title().copy().append(indicator),
                    () -> onSort.accept(
                            currentSort.filter(value -> value.columnId().equals(column.id()))
                                    .map(UiSort::toggled)
                                    .orElse(new UiSort(column.id(), UiSort.Direction.ASCENDING))
                    )
            )
                    : heading(column.title());

            // Header cells keep their horizontal alignment and are centered vertically; sortable
            // headers also get dense button sizing.
            var cellModifier = cell.modifier().toBuilder()
                    .align(cell.modifier().horizontalAlignment(), UiAlignment.Vertical.CENTER);
            if (column.sortable()) {
                cellModifier.controlSize(UiControlSize.DENSE)
                        .textPadding(3)
                        .textOffsetY(0.5);
            }
            header.add(cell.withModifier(cellModifier.build()));
        }

        var tableRows = new ArrayList<UiNode>();
        tableRows.add(tableRow(header.toArray(UiNode[]::new)));

        var ids = new HashSet<String>();
        var currentSelection = selection;

        // Each row needs a unique id, since the id builds its row key and its selection key.
        for (UiDataRow row : rows) {
            if (!ids.add(row.id())) {
                throw new IllegalArgumentException("Duplicate data row id: " + row.id());
            }

            // The cell count must equal the spec's column count; the selection column is not part
            // of that count.
            if (row.cells().size() != spec.columns().size()) {
                throw new IllegalArgumentException(
                        "Row '" + row.id() + "' cell count does not match columns"
                );
            }

            var cells = new ArrayList<UiNode>();

            if (selectable) {
                cells.add(
                        button(
                                key.child("select-" + row.id()),
                                currentSelection.contains(row.id()) ? "✓" : "○",
                                () -> {
                                    // Clicking a selected row removes it; otherwise SINGLE mode
                                    // clears the set first, so with {r1} and r2 clicked the caller
                                    // gets {r2}, and in other modes {r1, r2}.
                                    var next = new LinkedHashSet<>(currentSelection);
                                    if (next.contains(row.id())) {
                                        next.remove(row.id());
                                    } else {
                                        if (spec.selection() == UiDataTableSpec.Selection.SINGLE) {
                                            next.clear();
                                        }
                                        next.add(row.id());
                                    }
                                    onSelection.accept(Set.copyOf(next));
                                }
                        ).withModifier(UiModifier.builder()
                                .enabled(row.enabled())
                                .align(UiAlignment.Horizontal.STRETCH, UiAlignment.Vertical.CENTER)
                                .controlSize(UiControlSize.DENSE)
                                .textPadding(3)
                                .textOffsetY(0.5)
                                .narration(
                                        Component.translatableWithFallback(
                                                "brecher_core.narration.select_row",
                                                "Select row %s",
                                                row.id()
                                        )
                                )
                                .build())
                );
            }

            // Every data cell gets an extra inset of 3 on its left and right sides and is centered
            // vertically.
            row.cells().stream()
                    .map(Ui::insetTableCell)
                    .forEach(cells::add);

            tableRows.add(
                    tableRow(cells.toArray(UiNode[]::new))
                            .toBuilder()
                            .key(key.child("row-" + row.id()))
                            .build()
            );
        }

        // The widths list lines up with header and row cells, selection column included, and the
        // table is keyed with a gap of 1.
        return table(widths, tableRows.toArray(UiNode[]::new))
                .toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder().gap(1).build());
    }

    /**
     * Keeps the node's horizontal alignment and changes only its vertical alignment to center.
     */
    private static UiNode centerTableCell(UiNode node) {
        var modifier = node.modifier();
        return node.withModifier(modifier.toBuilder()
                .align(modifier.horizontalAlignment(), UiAlignment.Vertical.CENTER)
                .build());
    }

    /**
     * Adds 3 to the left and right of any existing margin, starting from UiInsets.NONE when there
     * is none, so a left margin of 2 becomes 5.
     */
    private static UiNode insetTableCell(UiNode node) {
        var modifier = node.modifier();
        var margin = modifier.margin().orElse(UiInsets.NONE);
        return node.withModifier(modifier.toBuilder()
                .align(modifier.horizontalAlignment(), UiAlignment.Vertical.CENTER)
                .margin(new UiInsets(margin.top(), margin.right() + 3,
                        margin.bottom(), margin.left() + 3))
                .build());
    }

    /**
     * Page indices are 0-based; a page count below 1 or an index outside 0 to pageCount minus 1
     * throws.
     */
    public static UiNode pagination(
            UiKey key,
            int pageIndex,
            int pageCount,
            Consumer<Integer> onPageChanged
    ) {
        if (pageCount < 1 || pageIndex < 0 || pageIndex >= pageCount) {
            throw new IllegalArgumentException("Invalid page state");
        }

        // First and previous are disabled on page 0, and last and next on the final page; on page
        // 4 of 5 only first and previous stay enabled.
        UiNode first = button(key.child("first"), "\u00ab", () -> onPageChanged.accept(0))
                .withModifier(compactPaginationButton(pageIndex > 0))
                .narration(Component.translatableWithFallback(
                        "brecher_core.pagination.first", "First page"));
        UiNode previous = button(
                key.child("previous"),
                "\u2039",
                () -> onPageChanged.accept(pageIndex - 1)
        ).withModifier(compactPaginationButton(pageIndex > 0))
                .narration(Component.translatable("spectatorMenu.previous_page"));

        // The indicator shows a 1-based page, so index 4 of 5 reads as page 5 of 5; it grows to
        // fill the space between the arrow buttons.
        UiNode status = text(
                Component.translatable("book.pageIndicator", pageIndex + 1, pageCount)
        ).withModifier(UiModifier.builder()
                .size(UiSizeConstraints.grow(1.0f))
                .align(UiAlignment.Horizontal.CENTER, UiAlignment.Vertical.CENTER)
                .build());

        // Next and last get narrations because their glyphs say nothing when read aloud.
        UiNode next = button(
                key.child("next"),
                "\u203a",
                () -> onPageChanged.accept(pageIndex + 1)
        ).withModifier(compactPaginationButton(pageIndex + 1 < pageCount))
                .narration(Component.translatable("spectatorMenu.next_page"));
        UiNode last = button(key.child("last"), "\u00bb", () -> onPageChanged.accept(pageCount - 1))
                .withModifier(compactPaginationButton(pageIndex + 1 < pageCount))
                .narration(Component.translatableWithFallback(
                        "brecher_core.pagination.last", "Last page"));

        // Order is first, previous, status, next, last, inside a toolbar that carries the key.
        return toolbar(first, previous, status, next, last).toBuilder()
                .key(key)
                .build();
    }

    /**
     * Shared styling for the four arrow buttons; only the enabled flag differs between them.
     */
    private static UiModifier compactPaginationButton(boolean enabled) {
        return UiModifier.builder()
                .enabled(enabled)
                .controlSize(UiControlSize.COMPACT)
                .textPadding(3)
                .textOffsetY(0.5)
                .build();
    }

    /**
     * Renders a flow of crumbs with a separator between each pair, where the current crumb is a
     * heading and the others are buttons.
     */
    public static UiNode breadcrumbs(
            UiKey key,
            List<UiBreadcrumb> items,
            String currentId,
            Consumer<String> onActivate
    ) {
        // The items are copied, then empty input and duplicate ids are rejected.
        items = List.copyOf(items);
        if (items.isEmpty()) {
            throw new IllegalArgumentException("Breadcrumbs cannot be empty");
        }

        var nodes = new ArrayList<UiNode>();
        var ids = new HashSet<String>();

        for (int i = 0; i < items.size(); i++) {
            var item = items.get(i);
            if (!ids.add(item.id())) {
                throw new IllegalArgumentException("Duplicate breadcrumb id: " + item.id());
            }

            // A separator goes before every crumb except the first, so n crumbs get n minus 1
            // separators.
            if (i > 0) nodes.add(text("›"));

            // If currentId matches no item, every crumb is rendered as a button.
            nodes.add(
                    item.id().equals(currentId)
                            ? heading(item.label())
                            : button(
                            key.child("crumb-" + item.id()),
                            item.label(),
                            () -> onActivate.accept(item.id())
                    ).withModifier(UiModifier.builder()
                            .enabled(item.enabled())
                            .build())
            );
        }

        return flow(nodes.toArray(UiNode[]::new)).toBuilder()
                .key(key)
                .build()
                .withModifier(UiModifier.builder().gap(UiSpacing.XS).build());
    }

    /**
     * Shared by checkbox and toggle; the node type and toggle kind are passed in separately.
     */
    private static UiNode toggle(
            UiKey key,
            Component label,
            boolean selected,
            UiNodePayload.ToggleKind kind,
            UiNodeType type,
            Consumer<Boolean> onChanged
    ) {
        return UiNode.builder(type, new UiNodePayload.Toggle(label, selected, kind, onChanged))
                .key(key)
                .build();
    }

    /**
     * Builds a plain container payload of the given kind, with the children in argument order.
     */
    private static UiNode container(UiNodeType type, UiNodePayload.ContainerKind kind, UiNode... children) {
        return UiNode.builder(type, new UiNodePayload.Container(kind)).children(Arrays.asList(children)).build();
    }

    /**
     * Changes only the size constraint, to grow(1.0f), and keeps the body's other modifier
     * settings.
     */
    private static UiNode growBody(UiNode body) {
        return body.withModifier(body.modifier().toBuilder()
                .size(UiSizeConstraints.grow(1.0f))
                .build());
    }

    /**
     * tryParse returns null for a malformed id, and that null becomes an IllegalArgumentException
     * naming the input.
     */
    private static ResourceLocation parse(String id) {
        ResourceLocation result = ResourceLocation.tryParse(Objects.requireNonNull(id, "id"));
        if (result == null) throw new IllegalArgumentException("Invalid resource location: " + id);
        return result;
    }

    /**
     * Rejects counts below 1 and ids not found in the built-in item registry; no upper bound on
     * the count is checked here.
     */
    private static ItemStack stack(ResourceLocation id, int count) {
        if (count < 1) throw new IllegalArgumentException("Item count must be positive");
        Item item = BuiltInRegistries.ITEM.getOptional(Objects.requireNonNull(id, "item"))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item: " + id));
        return new ItemStack(item, count);
    }
}
