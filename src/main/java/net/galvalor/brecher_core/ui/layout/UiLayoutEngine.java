/*
 * Computes a deterministic layout for a validated UI node tree in two passes. The measure pass
 * returns each node's outer size for a given available width and height and caches it per node.
 * The place pass walks down from the root and records, for each visible node, its bounds after
 * margin, its content bounds after padding, its clip, its content size, clamped scroll positions,
 * and the row offsets and extents of virtual lists. Placement calls measure many times for the
 * same nodes at the same sizes, so the cache inside one Context keeps that cheap. Each public call
 * builds a fresh Context, so no state is shared between calls.
 */
package net.galvalor.brecher_core.ui.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiAdaptiveArrangement;
import net.galvalor.brecher_core.ui.UiAlignment;
import net.galvalor.brecher_core.ui.UiControlSize;
import net.galvalor.brecher_core.ui.UiFormFieldSpec;
import net.galvalor.brecher_core.ui.UiFormLayout;
import net.galvalor.brecher_core.ui.UiFormSpec;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiModifier;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiNodeType;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.UiOrientation;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;
import net.galvalor.brecher_core.ui.UiSizeConstraints;
import net.galvalor.brecher_core.ui.UiTableColumn;
import net.galvalor.brecher_core.ui.UiTreeValidator;
import net.galvalor.brecher_core.ui.UiVirtualExtentMode;
import net.galvalor.brecher_core.ui.custom.CustomUiLayoutContext;
import net.galvalor.brecher_core.ui.theme.UiTheme;

/** Deterministic layout for the UI tree. */
public final class UiLayoutEngine {
    public UiLayoutResult layout(UiNode root, UiRect viewport, UiTheme theme) {
        return layout(root, viewport, theme, DeterministicTextMetrics.INSTANCE, (ToDoubleFunction<UiKey>) key -> 0D);
    }

    /**
     * Callers supply only vertical offsets here; the horizontal offset of every scroll container
     * stays at zero.
     */
    public UiLayoutResult layout(UiNode root, UiRect viewport, UiTheme theme,
            ToDoubleFunction<UiKey> scrollOffsets) {
        return layout(root, viewport, theme, DeterministicTextMetrics.INSTANCE, scrollOffsets);
    }

    /**
     * Adapts the per-key vertical offset into a UiScrollPosition with x fixed at 0, then runs the
     * same validate, place and collect sequence as the overload below. Validation runs before any
     * measuring, so an invalid tree fails before any sizes are computed.
     */
    public UiLayoutResult layout(UiNode root, UiRect viewport, UiTheme theme,
            UiTextMetrics textMetrics, ToDoubleFunction<UiKey> scrollOffsets) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(textMetrics, "textMetrics");
        Objects.requireNonNull(scrollOffsets, "scrollOffsets");
        UiTreeValidator.validate(root);
        Context context = new Context(theme, textMetrics,
            key -> new UiScrollPosition(0D, scrollOffsets.applyAsDouble(key)));
        // The viewport is both the assigned rectangle and the starting clip, so every recorded
        // clip lies inside the viewport.
        context.place(root, viewport, viewport);
        return new UiLayoutResult(context.bounds, context.contentBounds, context.clips,
            context.contentSizes, context.scrollPositions, context.virtualRowOffsets,
            context.virtualRowExtents);
    }

    /**
     * Full scroll-position variant. A null returned by the lookup for a key is treated as
     * UiScrollPosition.ZERO when scroll and virtual containers read it.
     */
    public UiLayoutResult layout(UiNode root, UiRect viewport, UiTheme theme,
            UiTextMetrics textMetrics, Function<UiKey, UiScrollPosition> scrollOffsets) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(viewport, "viewport");
        Objects.requireNonNull(theme, "theme");
        Objects.requireNonNull(textMetrics, "textMetrics");
        Objects.requireNonNull(scrollOffsets, "scrollOffsets");
        UiTreeValidator.validate(root);
        Context context = new Context(theme, textMetrics, scrollOffsets);
        context.place(root, viewport, viewport);
        return new UiLayoutResult(context.bounds, context.contentBounds, context.clips,
            context.contentSizes, context.scrollPositions, context.virtualRowOffsets,
            context.virtualRowExtents);
    }

    /**
     * Measures against UNBOUNDED on both axes, which yields the node's natural size capped at
     * 1,000,000.
     */
    public UiMeasuredSize measure(UiNode node, UiTheme theme) {
        return measure(node, new UiMeasureContext(UNBOUNDED, UNBOUNDED, theme,
            DeterministicTextMetrics.INSTANCE));
    }

    /**
     * The tree is not validated here. A new Context means no measurement cache carries over from
     * earlier calls. The zero scroll lookup is never reached, because measuring does not place
     * scroll containers.
     */
    public UiMeasuredSize measure(UiNode node, UiMeasureContext context) {
        Objects.requireNonNull(node, "node");
        Objects.requireNonNull(context, "context");
        Context measurement = new Context(context.theme(), context.textMetrics(), key -> UiScrollPosition.ZERO);
        return measurement.measure(node, context.availableWidth(), context.availableHeight());
    }

    /**
     * Upper limit for every available size and running total: bounded clamps inputs to it and
     * safeAdd caps sums at it. Passing it as an available size is how scroll and virtual
     * containers ask for natural, unconstrained content size.
     */
    private static final int UNBOUNDED = 1_000_000;
    /**
     * Width taken from the right edge of a vertical scroll region or virtual list when a vertical
     * scrollbar is shown, so content does not run under the bar.
     */
    private static final int VERTICAL_SCROLLBAR_GUTTER = 5;

    /**
     * Per-call state for one layout or measure request. The node-keyed maps are IdentityHashMaps,
     * so each node instance gets its own entry even when two nodes compare equal. The adaptive
     * proxies built during a call also get entries of their own.
     */
    private static final class Context {
        private final UiTheme theme;
        private final UiTextMetrics textMetrics;
        private final Function<UiKey, UiScrollPosition> scrollOffsets;
        /**
         * Rectangle after the margin is removed from the assigned area; bounds, contentBounds and
         * clips are filled together by place, placeForm, placeTable and placeVirtualTableRow.
         */
        private final Map<UiNode, UiRect> bounds = new IdentityHashMap<>();
        private final Map<UiNode, UiRect> contentBounds = new IdentityHashMap<>();
        /**
         * Intersection of the parent's clip with the node's bounds, so a clip can only shrink
         * going down the tree.
         */
        private final Map<UiNode, UiRect> clips = new IdentityHashMap<>();
        /**
         * Size of what a container actually laid out inside its content box; scroll containers and
         * virtual lists report their full scrollable extent here.
         */
        private final Map<UiNode, UiMeasuredSize> contentSizes = new IdentityHashMap<>();
        /**
         * Offsets after clamping to the scrollable range, rounded to whole pixels.
         */
        private final Map<UiNode, UiScrollPosition> scrollPositions = new IdentityHashMap<>();
        /**
         * For virtual containers, the vertical offset of every visible item from the top of the
         * content, including items not placed this pass.
         */
        private final Map<UiNode, List<Integer>> virtualRowOffsets = new IdentityHashMap<>();
        private final Map<UiNode, List<Integer>> virtualRowExtents = new IdentityHashMap<>();
        /**
         * Measurement cache. The inner key packs available width into the high 32 bits and
         * available height into the low 32 bits.
         */
        private final Map<UiNode, Map<Long, UiMeasuredSize>> measurements = new IdentityHashMap<>();
        /**
         * Cache of measured virtual-list items, keyed by the item's required key (equals-based)
         * and then by width. Heights here are measured against UNBOUNDED height, so entries are
         * reused across both measuring passes of placeMeasuredVirtualList.
         */
        private final Map<UiKey, Map<Integer, UiMeasuredSize>> virtualMeasurements = new HashMap<>();

        private Context(UiTheme theme, UiTextMetrics textMetrics,
                Function<UiKey, UiScrollPosition> scrollOffsets) {
            this.theme = theme;
            this.textMetrics = textMetrics;
            this.scrollOffsets = scrollOffsets;
        }

        /**
         * Clamps the inputs, answers from the cache if possible, then removes margin and padding,
         * measures the natural content, applies the size constraints, and adds the margin back so
         * parents always receive outer sizes.
         */
        private UiMeasuredSize measure(UiNode node, int availableWidth, int availableHeight) {
            int aw = bounded(availableWidth);
            int ah = bounded(availableHeight);
            // Invisible nodes take no space and are not cached, so a visibility change is seen on
            // the next call.
            if (!node.modifier().visible()) {
                return new UiMeasuredSize(0, 0);
            }
            // For example aw 300 and ah 200 give (300 << 32) | 200. The mask stops a negative int
            // from sign-extending into the width bits, although bounded already keeps both values
            // non-negative.
            long cacheKey = ((long) aw << 32) | (ah & 0xffff_ffffL);
            // computeIfAbsent creates the node's inner map here, so the put below it can use
            // measurements.get(node) without a null check.
            UiMeasuredSize cached = measurements
                .computeIfAbsent(node, ignored -> new HashMap<>())
                .get(cacheKey);
            if (cached != null) {
                return cached;
            }
            // Margin is removed before padding. For example aw 100 with a margin of 4 on each side
            // leaves 92, and padding of 6 on each side then leaves 80 for content.
            UiInsets margin = effectiveMargin(node);
            int nodeAvailableWidth = Math.max(0, aw - margin.horizontal());
            int nodeAvailableHeight = Math.max(0, ah - margin.vertical());
            UiInsets padding = effectivePadding(node);
            int innerWidth = Math.max(0, nodeAvailableWidth - padding.horizontal());
            int innerHeight = Math.max(0, nodeAvailableHeight - padding.vertical());
            UiMeasuredSize content = measureNatural(node, innerWidth, innerHeight);
            UiSizeConstraints size = node.modifier().size();
            // The padding is added back before constraining, so min, preferred and max apply to
            // the border box, and the available size excludes only the margin.
            int width = constrain(content.width() + padding.horizontal(), nodeAvailableWidth,
                size.minWidth(), size.preferredWidth(), size.maxWidth());
            int height = constrain(content.height() + padding.vertical(), nodeAvailableHeight,
                size.minHeight(), size.preferredHeight(), size.maxHeight());
            // If the margin alone is wider than the available size, the result still includes the
            // full margin.
            UiMeasuredSize measured = new UiMeasuredSize(width + margin.horizontal(),
                height + margin.vertical());
            measurements.get(node).put(cacheKey, measured);
            return measured;
        }

        /**
         * Returns the size inside the padding for the node's type; containers recurse into measure
         * for their children, and leaf controls combine theme metrics, text metrics and small
         * fixed sizes.
         */
        private UiMeasuredSize measureNatural(UiNode node, int aw, int ah) {
            return switch (node.type()) {
                case PAGE, PANEL, SECTION, COLUMN, LIST, SELECTABLE_LIST, ACTION_SURFACE, SELECTABLE_CARD ->
                    measureLinear(node, aw, ah, false);
                case FORM -> measureForm(node, aw, ah);
                case FORM_FIELD -> measureFormField(node, aw, ah, false, 0);
                case ROW, TABLE_ROW -> measureLinear(node, aw, ah, true);
                // Below 360 pixels of content width a toolbar wraps like a flow; place applies the
                // same threshold to inner.width(), which is the same value measure passes here, so
                // both passes pick the same layout.
                case TOOLBAR -> aw < 360 ? measureFlow(node, aw, ah) : measureLinear(node, aw, ah, true);
                case FLOW -> measureFlow(node, aw, ah);
                // A split pane measures as a plain row or column in its orientation; the split
                // ratio is used only when placing.
                case SPLIT_PANE -> measureLinear(node, aw, ah, node.payload(UiNodePayload.Container.class)
                    .orientation() == UiOrientation.HORIZONTAL);
                case STACK -> measureStack(node, aw, ah);
                case GRID -> measureGrid(node, aw, ah);
                case TABLE -> measureTable(node, aw, ah);
                case SCROLL -> measureScroll(node, aw, ah);
                case ADAPTIVE -> measureAdaptive(node, aw, ah);
                case VIRTUAL_LIST, VIRTUAL_GRID, VIRTUAL_DATA_TABLE -> measureVirtual(node, aw, ah);
                case TEXT, HEADING -> measureText(node, aw);
                case BADGE -> measureBadge(node, aw);
                // Progress bars and meters ask for 80 pixels of width and the theme's progress
                // height, cut to what is available.
                case PROGRESS, METER -> new UiMeasuredSize(Math.min(80, aw),
                    Math.min(theme.metrics().progressHeight(), ah));
                case DIVIDER -> new UiMeasuredSize(Math.min(1, aw), Math.min(1, ah));
                case SPACER -> new UiMeasuredSize(0, 0);
                case STATUS_ROW -> measureStatusRow(node, aw, ah);
                case IMAGE -> measureImage(node.payload(UiNodePayload.Image.class), aw, ah);
                // Icons are square, sized to the payload's size but no larger than the smaller
                // available side.
                case ICON -> square(Math.min(node.payload(UiNodePayload.Icon.class).size(), Math.min(aw, ah)));
                case THEME_ICON -> square(Math.min(node.payload(UiNodePayload.ThemeIcon.class).size(),
                    Math.min(aw, ah)));
                // Item slots are 20 pixels square and bare items 18, both cut to the smaller
                // available side.
                case ITEM, ITEM_SLOT -> square(Math.min(node.type() == UiNodeType.ITEM_SLOT ? 20 : 18,
                    Math.min(aw, ah)));
                case BUTTON, ICON_BUTTON -> measureButton(node, aw, ah);
                // The 30 extra pixels leave room for the box or switch. The extra height brings a
                // one-line label up to the control height, and is 0 if the line height already
                // reaches it. Available height is not applied here; constrain in measure cuts the
                // total to it.
                case CHECKBOX, TOGGLE -> measureTextWithExtras(node.payload(UiNodePayload.Toggle.class).label(), aw, 30,
                    Math.max(0, effectiveControlHeight(node) - textMetrics.lineHeight(false)), false);
                case RADIO_GROUP -> measureOptions(node, node.payload(UiNodePayload.RadioGroup.class).choices(),
                    aw, true);
                case SELECT -> measureOptions(node, node.payload(UiNodePayload.Select.class).choices(), aw, false);
                case TABS -> measureOptions(node, node.payload(UiNodePayload.Tabs.class).choices(), aw, false);
                case SLIDER -> new UiMeasuredSize(Math.min(120, aw), Math.min(effectiveControlHeight(node), ah));
                case TEXT_FIELD -> new UiMeasuredSize(Math.min(120, aw), Math.min(effectiveControlHeight(node), ah));
                case TEXT_AREA -> new UiMeasuredSize(Math.min(160, aw), Math.min(72, ah));
                case NUMBER_FIELD -> new UiMeasuredSize(Math.min(100, aw), Math.min(effectiveControlHeight(node), ah));
                case KEYBIND_FIELD -> new UiMeasuredSize(Math.min(160, aw), Math.min(effectiveControlHeight(node), ah));
                case MENU_CANVAS -> {
                    UiNodePayload.MenuCanvas canvas = node.payload(UiNodePayload.MenuCanvas.class);
                    yield new UiMeasuredSize(Math.min(canvas.width(), aw), Math.min(canvas.height(), ah));
                }
                case CUSTOM_WIDGET -> measureCustom(node, aw, ah);
            };
        }

        /**
         * Line height comes from the theme's heading or body typography, and text width from the
         * text metrics, both scaled by the node's text scale and rounded up. Non-wrapping text is
         * one line, cut to the available width.
         */
        private UiMeasuredSize measureText(UiNode node, int aw) {
            UiNodePayload.Text text = node.payload(UiNodePayload.Text.class);
            double scale = node.modifier().textScale();
            int lineHeight = scaled(text.heading()
                ? theme.typography().headingLineHeight()
                : theme.typography().bodyLineHeight(), scale);
            int fullWidth = scaled(textMetrics.width(text.value()), scale);
            if (text.overflow() != UiNodePayload.TextOverflow.WRAP) {
                return new UiMeasuredSize(Math.min(fullWidth, aw), lineHeight);
            }
            int width = Math.min(fullWidth, aw);
            // Wrapping is computed in unscaled text units. For example at scale 1.5 a 90 pixel
            // width wraps as 60 units, and a text that needs 3 lines with maxLines 2 is reported
            // as 2 line heights.
            int unscaledWidth = Math.max(1, (int) Math.floor(width / scale));
            int lines = Math.min(text.maxLines(), textMetrics.wrappedLineCount(text.value(), unscaledWidth));
            // At least one line is reported, even when the text wraps to zero lines.
            return new UiMeasuredSize(width, Math.max(1, lines) * lineHeight);
        }

        /**
         * Badge width is the scaled text width plus padding on both sides, cut to the available
         * width; height is one scaled body line plus vertical padding, with no cut.
         */
        private UiMeasuredSize measureBadge(UiNode node, int aw) {
            double scale = node.modifier().textScale();
            Component value = node.payload(UiNodePayload.Badge.class).value();
            int horizontalPadding = badgeHorizontalPadding(scale);
            int verticalPadding = badgeVerticalPadding(scale);
            return new UiMeasuredSize(
                Math.min(aw, scaled(textMetrics.width(value), scale) + horizontalPadding * 2),
                scaled(theme.typography().bodyLineHeight(), scale) + verticalPadding * 2);
        }

        /**
         * Label and value share one line, separated by the theme's small spacing.
         */
        private UiMeasuredSize measureStatusRow(UiNode node, int aw, int ah) {
            UiNodePayload.StatusRow row = node.payload(UiNodePayload.StatusRow.class);
            int width = textMetrics.width(row.label()) + theme.metrics().spacingSm() + textMetrics.width(row.value());
            return new UiMeasuredSize(Math.min(width, aw), Math.min(textMetrics.lineHeight(false), ah));
        }

        /**
         * Starts from the widget's own declared size and grows it to the largest child, each child
         * measured against the full available area, then cuts the result to the available area.
         */
        private UiMeasuredSize measureCustom(UiNode node, int aw, int ah) {
            UiMeasuredSize declared = node.payload(UiNodePayload.Custom.class).widget()
                .measure(new UiMeasureContext(aw, ah, theme, textMetrics));
            int width = declared.width();
            int height = declared.height();
            for (UiNode child : visibleChildren(node)) {
                UiMeasuredSize childSize = measure(child, aw, ah);
                width = Math.max(width, childSize.width());
                height = Math.max(height, childSize.height());
            }
            return new UiMeasuredSize(Math.min(aw, width), Math.min(ah, height));
        }

        /**
         * Height is one heading or body line plus the extra height, and is not cut to the
         * available height.
         */
        private UiMeasuredSize measureTextWithExtras(Component text, int aw, int extraWidth, int extraHeight, boolean heading) {
            return new UiMeasuredSize(Math.min(aw, textMetrics.width(text) + extraWidth),
                (heading ? theme.typography().headingLineHeight() : theme.typography().bodyLineHeight()) + extraHeight);
        }

        /**
         * An icon-only button is a square of the control height. Otherwise the width is the scaled
         * label plus text padding on both sides, plus 12 when an icon is set. Wrapping labels grow
         * the button past the control height: lines times the scaled line height plus 8 pixels.
         */
        private UiMeasuredSize measureButton(UiNode node, int aw, int ah) {
            UiNodePayload.Button button = node.payload(UiNodePayload.Button.class);
            double scale = node.modifier().textScale();
            int textPadding = node.modifier().textPadding();
            int controlHeight = effectiveControlHeight(node);
            int naturalWidth = button.iconOnly()
                ? controlHeight
                : scaled(textMetrics.width(button.label()), scale) + textPadding * 2
                    + (button.icon() == null ? 0 : 12);
            int width = Math.min(naturalWidth, aw);
            int lines = button.overflow() == UiNodePayload.TextOverflow.WRAP
                ? Math.min(button.maxLines(), textMetrics.wrappedLineCount(button.label(),
                    Math.max(1, (int) Math.floor((width - textPadding * 2) / scale))))
                : 1;
            int height = button.overflow() == UiNodePayload.TextOverflow.WRAP
                ? Math.max(controlHeight,
                    lines * scaled(textMetrics.lineHeight(false), scale) + 8)
                : controlHeight;
            return new UiMeasuredSize(width, Math.min(height, ah));
        }

        /**
         * Rounds up and never returns less than 1, so scaled sizes stay visible: 9 at scale 1.5
         * gives 14, and 0 gives 1.
         */
        private static int scaled(int value, double scale) {
            return Math.max(1, (int) Math.ceil(value * scale));
        }

        /**
         * Five pixels at scale 1, never below 2; for example at scale 0.2, round(1.0) is 1, which
         * is raised to 2.
         */
        private static int badgeHorizontalPadding(double scale) {
            return Math.max(2, (int) Math.round(5D * scale));
        }

        /**
         * Three pixels at scale 1, never below 1.
         */
        private static int badgeVerticalPadding(double scale) {
            return Math.max(1, (int) Math.round(3D * scale));
        }

        /**
         * The width fits the widest label plus 18 pixels for the indicator, or 0 with no options.
         * Radio groups stack one control height per option; selects and tabs are a single control
         * row. Height is not cut to the available height here.
         */
        private UiMeasuredSize measureOptions(UiNode node, List<UiOption> options, int aw,
                boolean vertical) {
            int width = 0;
            for (UiOption option : options) {
                width = Math.max(width, textMetrics.width(option.label()) + 18);
            }
            int controlHeight = effectiveControlHeight(node);
            int height = vertical ? options.size() * controlHeight : controlHeight;
            return new UiMeasuredSize(Math.min(width, aw), height);
        }

        /**
         * STRETCH and FILL take the whole available area. ORIGINAL keeps the source size, and
         * every other scale fits the source inside the area with its aspect ratio kept: a 64x32
         * source in 100x100 scales by min(1.5625, 3.125) to 100x50.
         */
        private UiMeasuredSize measureImage(UiNodePayload.Image image, int aw, int ah) {
            if (image.scale() == UiNodePayload.ImageScale.STRETCH || image.scale() == UiNodePayload.ImageScale.FILL) {
                return new UiMeasuredSize(aw, ah);
            }
            double scale = image.scale() == UiNodePayload.ImageScale.ORIGINAL
                ? 1D
                : Math.min((double) aw / image.sourceWidth(), (double) ah / image.sourceHeight());
            return new UiMeasuredSize(Math.min(aw, Math.max(0, (int) Math.round(image.sourceWidth() * scale))),
                Math.min(ah, Math.max(0, (int) Math.round(image.sourceHeight() * scale))));
        }

        /**
         * Horizontal layouts share the available width with allocateMain and sum the allocated
         * widths rather than the measured ones, so grow weights widen the reported row. Vertical
         * layouts stack the children's heights against the full available height.
         */
        private UiMeasuredSize measureLinear(UiNode node, int aw, int ah, boolean horizontal) {
            List<UiNode> children = visibleChildren(node);
            int gap = effectiveGap(node);
            if (horizontal) {
                // Gaps are removed before sharing, so the allocated widths plus the gaps fit
                // inside aw.
                int availableMain = Math.max(0, aw - gap * Math.max(0, children.size() - 1));
                int[] widths = allocateMain(children, availableMain, true, ah);
                int width = gap * Math.max(0, children.size() - 1);
                int height = 0;
                for (int index = 0; index < children.size(); index++) {
                    UiMeasuredSize size = measure(children.get(index), widths[index], ah);
                    width = safeAdd(width, widths[index]);
                    height = Math.max(height, size.height());
                }
                return new UiMeasuredSize(Math.min(width, aw), Math.min(height, ah));
            }
            int main = Math.max(0, children.size() - 1) * gap;
            int cross = 0;
            for (UiNode child : children) {
                UiMeasuredSize size = measure(child, aw, ah);
                main = safeAdd(main, size.height());
                cross = Math.max(cross, size.width());
            }
            return new UiMeasuredSize(Math.min(cross, aw), Math.min(main, ah));
        }

        /**
         * The stack is as large as its largest child on each axis; the width and height may come
         * from different children.
         */
        private UiMeasuredSize measureStack(UiNode node, int aw, int ah) {
            int width = 0;
            int height = 0;
            for (UiNode child : visibleChildren(node)) {
                UiMeasuredSize size = measure(child, aw, ah);
                width = Math.max(width, size.width());
                height = Math.max(height, size.height());
            }
            return new UiMeasuredSize(width, height);
        }

        /**
         * Packs children into rows greedily, starting a new row when the next child plus a gap
         * would exceed aw. With aw 100, gap 4 and widths 60, 30 and 20, the first row holds 60 and
         * 30 (94 pixels), and 20 starts a second row.
         */
        private UiMeasuredSize measureFlow(UiNode node, int aw, int ah) {
            int gap = effectiveGap(node);
            int width = 0;
            int height = 0;
            int rowWidth = 0;
            int rowHeight = 0;
            for (UiNode child : visibleChildren(node)) {
                UiMeasuredSize size = measure(child, aw, ah);
                int addition = (rowWidth == 0 ? 0 : gap) + size.width();
                // A child is always put on an empty row, even when it alone is wider than aw.
                if (rowWidth > 0 && rowWidth + addition > aw) {
                    width = Math.max(width, rowWidth);
                    // A gap is added before each closed row except the first, whose running height
                    // is still 0.
                    height = safeAdd(height, rowHeight + (height == 0 ? 0 : gap));
                    rowWidth = size.width();
                    rowHeight = size.height();
                } else {
                    rowWidth += addition;
                    rowHeight = Math.max(rowHeight, size.height());
                }
            }
            width = Math.max(width, rowWidth);
            height = safeAdd(height, rowHeight + (height == 0 ? 0 : gap));
            return new UiMeasuredSize(Math.min(aw, width), Math.min(ah, height));
        }

        /**
         * ALIGNED forms always put labels beside controls; AUTO forms do so unless the width falls
         * in the compact viewport class.
         */
        private boolean alignedForm(UiNode node, int width) {
            UiFormSpec spec = node.payload(UiNodePayload.Form.class).spec();
            return spec.layout() == UiFormLayout.ALIGNED
                || spec.layout() == UiFormLayout.AUTO
                    && UiViewportClass.fromWidth(width) != UiViewportClass.COMPACT;
        }

        /**
         * Field children are measured with the form's label column decision; other children are
         * measured normally. Gaps go between all visible children.
         */
        private UiMeasuredSize measureForm(UiNode node, int aw, int ah) {
            boolean aligned = alignedForm(node, aw);
            int label = node.payload(UiNodePayload.Form.class).spec().labelWidth();
            int gap = effectiveGap(node);
            int height = 0;
            int width = 0;
            List<UiNode> children = visibleChildren(node);
            for (UiNode child : children) {
                UiMeasuredSize size = child.type() == UiNodeType.FORM_FIELD
                    ? measureFormField(child, aw, ah, aligned, label)
                    : measure(child, aw, ah);
                height = safeAdd(height, size.height());
                width = Math.max(width, size.width());
            }
            height = safeAdd(height, Math.max(0, children.size() - 1) * gap);
            return new UiMeasuredSize(Math.min(aw, width), Math.min(ah, height));
        }

        /**
         * The field's first child is its control. A support line for help or error text is
         * reserved when either one is non-blank.
         */
        private UiMeasuredSize measureFormField(UiNode node, int aw, int ah, boolean aligned, int labelWidth) {
            UiNode control = node.children().getFirst();
            UiFormFieldSpec field = node.payload(UiNodePayload.FormField.class).spec();
            int small = theme.metrics().spacingXs();
            int line = textMetrics.lineHeight(false);
            int support = field.error().getString().isBlank() && field.help().getString().isBlank()
                ? 0 : line + small;
            // In aligned mode the label column and a small gap sit left of the control, so the
            // control gets the remaining width, and the height is at least one text line.
            if (aligned) {
                int label = Math.min(labelWidth, aw);
                int controlWidth = Math.max(0, aw - label - theme.metrics().spacingSm());
                UiMeasuredSize size = measure(control, controlWidth, ah);
                return new UiMeasuredSize(Math.min(aw, label + theme.metrics().spacingSm() + size.width()),
                    Math.min(ah, Math.max(line, size.height() + support)));
            }
            // In stacked mode a label line and a small gap sit above the control, and the width is
            // the wider of the control and the label text.
            UiMeasuredSize size = measure(control, aw, ah);
            return new UiMeasuredSize(Math.min(aw, Math.max(size.width(), textMetrics.width(field.label()))),
                Math.min(ah, line + small + size.height() + support));
        }

        /**
         * The grid plan is shared with placeGrid, so both passes see the same columns and row
         * heights.
         */
        private UiMeasuredSize measureGrid(UiNode node, int aw, int ah) {
            GridPlan plan = gridPlan(node, aw, ah);
            return new UiMeasuredSize(Math.min(aw, plan.width), Math.min(ah, plan.height));
        }

        /**
         * Column widths come from tableWidths, and each row is as tall as its tallest cell. Rows
         * and columns are separated by the table's gap.
         */
        private UiMeasuredSize measureTable(UiNode node, int aw, int ah) {
            int[] widths = tableWidths(node, aw);
            int gap = effectiveGap(node);
            List<UiNode> rows = visibleChildren(node);
            int height = Math.max(0, rows.size() - 1) * gap;
            for (UiNode row : rows) {
                height = safeAdd(height, measureTableRow(row, widths, ah).height());
            }
            int width = Arrays.stream(widths).sum() + Math.max(0, widths.length - 1) * gap;
            return new UiMeasuredSize(Math.min(width, aw), Math.min(height, ah));
        }

        /**
         * On the axes that scroll, the child is measured unbounded, so its full extent is known.
         * The scroll node itself then reports no more than the available size.
         */
        private UiMeasuredSize measureScroll(UiNode node, int aw, int ah) {
            UiNodePayload.Scroll scroll = node.payload(UiNodePayload.Scroll.class);
            UiNode child = node.children().getFirst();
            UiMeasuredSize measured = measure(child, scroll.horizontal() ? UNBOUNDED : aw,
                scroll.vertical() ? UNBOUNDED : ah);
            return new UiMeasuredSize(Math.min(measured.width(), aw), Math.min(measured.height(), ah));
        }

        /**
         * The proxy is built for the available width, so the measurement follows whichever
         * arrangement the adaptive spec picks at that width.
         */
        private UiMeasuredSize measureAdaptive(UiNode node, int aw, int ah) {
            return measure(adaptiveProxy(node, aw), aw, ah);
        }

        /**
         * MEASURED lists sum the real heights of their items. Other modes use one estimated extent
         * per row. When the width is unbounded, both use the widest item's natural width; in grid
         * mode that width is multiplied by the column count and the gaps are added.
         */
        private UiMeasuredSize measureVirtual(UiNode node, int aw, int ah) {
            UiNodePayload.Virtualized virtual = node.payload(UiNodePayload.Virtualized.class);
            List<UiNode> items = visibleChildren(node);
            if (virtual.extentMode() == UiVirtualExtentMode.MEASURED) {
                List<Integer> extents = measuredVirtualExtents(items, aw);
                int totalHeight = extentTotal(extents, effectiveGap(node));
                int width = aw;
                if (aw == UNBOUNDED && !items.isEmpty()) {
                    width = items.stream().mapToInt(child -> measure(child, UNBOUNDED, UNBOUNDED).width()).max().orElse(0);
                }
                return new UiMeasuredSize(Math.min(aw, width), Math.min(ah, totalHeight));
            }
            int columns = virtualColumns(node, aw);
            // Ceiling division: 10 items in 3 columns make 4 rows. virtualColumns returns at least
            // 1, so the division is defined.
            int rows = (items.size() + columns - 1) / columns;
            int gap = effectiveGap(node);
            int totalHeight = rows * virtual.estimatedExtent() + Math.max(0, rows - 1) * gap;
            int width = aw;
            if (aw == UNBOUNDED && !items.isEmpty()) {
                width = 0;
                for (UiNode child : items) {
                    width = Math.max(width, measure(child, UNBOUNDED, virtual.estimatedExtent()).width());
                }
                width = safeAdd(width * columns, Math.max(0, columns - 1) * gap);
            }
            return new UiMeasuredSize(Math.min(aw, width), Math.min(ah, totalHeight));
        }

        /**
         * Invisible nodes are skipped and get no entries in any output map. Negative assigned
         * sizes are clamped to 0 before the margin and padding are removed.
         */
        private void place(UiNode node, UiRect assigned, UiRect parentClip) {
            if (!node.modifier().visible()) {
                return;
            }
            UiRect outer = new UiRect(assigned.x(), assigned.y(), Math.max(0, assigned.width()),
                Math.max(0, assigned.height()));
            UiRect rect = outer.inset(effectiveMargin(node));
            UiRect clip = parentClip.intersect(rect);
            bounds.put(node, rect);
            clips.put(node, clip);
            UiRect inner = rect.inset(effectivePadding(node));
            contentBounds.put(node, inner);
            switch (node.type()) {
                case PAGE, PANEL, SECTION, COLUMN, LIST, SELECTABLE_LIST, ACTION_SURFACE, SELECTABLE_CARD ->
                    placeLinear(node, inner, clip, false);
                case ROW, TABLE_ROW -> placeLinear(node, inner, clip, true);
                case TOOLBAR -> {
                    if (inner.width() < 360) {
                        placeFlow(node, inner, clip);
                    } else {
                        placeLinear(node, inner, clip, true);
                    }
                }
                case FLOW -> placeFlow(node, inner, clip);
                case FORM -> placeForm(node, inner, clip);
                case FORM_FIELD -> placeFormFieldChildren(node, inner, clip, false, 0);
                case SPLIT_PANE -> placeSplit(node, inner, clip);
                case STACK -> placeStack(node, inner, clip);
                case GRID -> placeGrid(node, inner, clip);
                case TABLE -> placeTable(node, inner, clip);
                // Scroll and virtual containers clip their children to the content box, so
                // scrolled content does not show over the padding.
                case SCROLL -> placeScroll(node, inner, clip.intersect(inner));
                case ADAPTIVE -> placeAdaptive(node, inner, clip);
                case VIRTUAL_LIST, VIRTUAL_GRID, VIRTUAL_DATA_TABLE -> placeVirtual(node, inner, clip.intersect(inner));
                case CUSTOM_WIDGET -> placeCustom(node, inner, clip);
                // Leaf nodes record their measured natural size inside the content box.
                default -> contentSizes.put(node, measure(node, inner.width(), inner.height()));
            }
        }

        /**
         * The main-axis sizes come from allocateMain. On the cross axis each child is aligned: it
         * is stretched to the full cross size or kept at its natural size, clamped to the cross
         * size, and positioned by its alignment. The recorded content size counts the gaps and the
         * allocated main sizes.
         */
        private void placeLinear(UiNode node, UiRect inner, UiRect clip, boolean horizontal) {
            List<UiNode> children = visibleChildren(node);
            int gap = effectiveGap(node);
            int availableMain = Math.max(0, (horizontal ? inner.width() : inner.height())
                - gap * Math.max(0, children.size() - 1));
            int[] mainSizes = allocateMain(children, availableMain, horizontal,
                horizontal ? inner.height() : inner.width());
            int cursor = horizontal ? inner.x() : inner.y();
            int usedMain = gap * Math.max(0, children.size() - 1);
            int contentCross = 0;
            for (int i = 0; i < children.size(); i++) {
                UiNode child = children.get(i);
                // This measurement is used only for the cross size; the main size is already fixed
                // by mainSizes.
                UiMeasuredSize measured = measure(child, horizontal ? mainSizes[i] : inner.width(),
                    horizontal ? inner.height() : mainSizes[i]);
                int crossAvailable = horizontal ? inner.height() : inner.width();
                int naturalCross = horizontal ? measured.height() : measured.width();
                // The alignment is typed as Object because the horizontal and vertical alignment
                // enums differ; alignedSize and alignedPosition accept either.
                Object alignment = horizontal ? child.modifier().verticalAlignment()
                    : child.modifier().horizontalAlignment();
                int crossSize = alignedSize(naturalCross, crossAvailable, alignment);
                int crossPosition = alignedPosition(horizontal ? inner.y() : inner.x(), crossAvailable,
                    crossSize, alignment);
                UiRect childRect = horizontal
                    ? new UiRect(cursor, crossPosition, mainSizes[i], crossSize)
                    : new UiRect(crossPosition, cursor, crossSize, mainSizes[i]);
                place(child, childRect, clip);
                cursor += mainSizes[i] + gap;
                usedMain += mainSizes[i];
                contentCross = Math.max(contentCross, crossSize);
            }
            contentSizes.put(node, horizontal
                ? new UiMeasuredSize(usedMain, contentCross)
                : new UiMeasuredSize(contentCross, usedMain));
        }

        /**
         * Each child starts at its measured main size clamped to its min and max. If the total
         * leaves room, the extra is shared by grow weight. If it overflows, children that grow
         * give space first, and only then all children. For example a measured 80 with min 20 and
         * max 50 starts at 50.
         */
        private int[] allocateMain(List<UiNode> children, int available, boolean horizontal,
                int crossAvailable) {
            int[] sizes = new int[children.size()];
            int[] mins = new int[children.size()];
            int[] maxes = new int[children.size()];
            int total = 0;
            for (int i = 0; i < children.size(); i++) {
                UiNode child = children.get(i);
                UiSizeConstraints c = child.modifier().size();
                UiMeasuredSize m = measure(child, horizontal ? available : crossAvailable,
                    horizontal ? crossAvailable : available);
                // Measured sizes include the margin, so min and max are widened by the margin too.
                // An unlimited maximum stays unlimited.
                UiInsets margin = effectiveMargin(child);
                int marginMain = horizontal ? margin.horizontal() : margin.vertical();
                int maximum = horizontal ? c.maxWidth() : c.maxHeight();
                mins[i] = (horizontal ? c.minWidth() : c.minHeight()) + marginMain;
                maxes[i] = maximum == Integer.MAX_VALUE ? maximum
                    : (int) Math.min(Integer.MAX_VALUE, (long) maximum + marginMain);
                sizes[i] = Math.max(mins[i], Math.min(horizontal ? m.width() : m.height(), maxes[i]));
                total += sizes[i];
            }
            if (total < available) {
                // The room left after the gaps is shared out by grow weight, up to each child's
                // maximum.
                distributeGrowth(children, sizes, maxes, available - total);
            } else if (total > available) {
                // Only the deficit that growing children could not absorb is taken from the rest.
                int deficit = shrinkGrowingChildren(children, sizes, mins, total - available);
                if (deficit > 0) {
                    shrink(sizes, mins, deficit);
                }
            }
            return sizes;
        }

        /**
         * Shares the remaining space in rounds among children below their maximum. Each share is
         * the round's starting amount times weight over total weight, at least 1 and capped by the
         * child's room and what is left. With 10 pixels and weights 1 and 3, the first child gets
         * round(2.5) = 3 and the second round(7.5) = 8, cut to the 7 left.
         */
        private void distributeGrowth(List<UiNode> children, int[] sizes, int[] maxes, int remaining) {
            while (remaining > 0) {
                float totalWeight = 0F;
                for (int i = 0; i < sizes.length; i++) {
                    if (sizes[i] < maxes[i]) {
                        totalWeight += children.get(i).modifier().size().growWeight();
                    }
                }
                // Stops when no child below its maximum has a positive weight; the leftover space
                // stays unused.
                if (totalWeight <= 0F) {
                    break;
                }
                int before = remaining;
                boolean changed = false;
                for (int i = 0; i < sizes.length && remaining > 0; i++) {
                    float weight = children.get(i).modifier().size().growWeight();
                    if (weight <= 0F || sizes[i] >= maxes[i]) {
                        continue;
                    }
                    int addition = Math.max(1, Math.round(before * weight / totalWeight));
                    addition = Math.min(addition, Math.min(remaining, maxes[i] - sizes[i]));
                    sizes[i] += addition;
                    remaining -= addition;
                    changed = true;
                }
                // Guards against a round in which no child could take anything.
                if (!changed) {
                    break;
                }
            }
        }

        /**
         * Takes the deficit from sizes in rounds, in proportion to each one's room above its
         * minimum, rounding up. With sizes 60 and 40, minimums 20 and 20 and a deficit of 30, the
         * capacity is 60: the first size gives ceil(20) = 20 and the second the remaining 10,
         * leaving 40 and 30.
         */
        private void shrink(int[] sizes, int[] mins, int deficit) {
            while (deficit > 0) {
                int capacity = 0;
                for (int i = 0; i < sizes.length; i++) {
                    capacity += Math.max(0, sizes[i] - mins[i]);
                }
                if (capacity == 0) {
                    break;
                }
                int before = deficit;
                for (int i = 0; i < sizes.length && deficit > 0; i++) {
                    int room = Math.max(0, sizes[i] - mins[i]);
                    if (room == 0) {
                        continue;
                    }
                    int amount = Math.min(room, Math.max(1, (int) Math.ceil(before * (double) room / capacity)));
                    amount = Math.min(amount, deficit);
                    sizes[i] -= amount;
                    deficit -= amount;
                }
            }
            // Whatever deficit remains once every size is at its minimum is taken from the last
            // size backwards, ignoring minimums, down to zero if needed.
            for (int i = sizes.length - 1; deficit > 0 && i >= 0; i--) {
                int amount = Math.min(sizes[i], deficit);
                sizes[i] -= amount;
                deficit -= amount;
            }
        }

        /**
         * Same proportional rounds as shrink, but only children with a positive grow weight give
         * space. It returns the deficit they could not cover.
         */
        private int shrinkGrowingChildren(List<UiNode> children, int[] sizes, int[] mins, int deficit) {
            while (deficit > 0) {
                int capacity = 0;
                for (int index = 0; index < sizes.length; index++) {
                    if (children.get(index).modifier().size().growWeight() > 0F) {
                        capacity += Math.max(0, sizes[index] - mins[index]);
                    }
                }
                if (capacity == 0) {
                    break;
                }
                int before = deficit;
                for (int index = 0; index < sizes.length && deficit > 0; index++) {
                    if (children.get(index).modifier().size().growWeight() <= 0F) {
                        continue;
                    }
                    int room = Math.max(0, sizes[index] - mins[index]);
                    if (room == 0) {
                        continue;
                    }
                    int amount = Math.min(room, Math.max(1, (int) Math.ceil(before * (double) room / capacity)));
                    amount = Math.min(amount, deficit);
                    sizes[index] -= amount;
                    deficit -= amount;
                }
            }
            return deficit;
        }

        /**
         * With exactly two visible children the space after one gap is split by the ratio: 300
         * pixels with a gap of 4 and a ratio of 0.25 give 74 and 222. The children's measured
         * sizes and constraints are not consulted. Any other child count falls back to a plain row
         * or column.
         */
        private void placeSplit(UiNode node, UiRect inner, UiRect clip) {
            List<UiNode> children = visibleChildren(node);
            boolean horizontal = node.payload(UiNodePayload.Container.class).orientation() == UiOrientation.HORIZONTAL;
            if (children.size() != 2) {
                placeLinear(node, inner, clip, horizontal);
                return;
            }
            int gap = effectiveGap(node);
            int available = Math.max(0, (horizontal ? inner.width() : inner.height()) - gap);
            double ratio = node.payload(UiNodePayload.Container.class).splitRatio();
            int first = (int) Math.round(available * ratio);
            if (horizontal) {
                place(children.get(0), new UiRect(inner.x(), inner.y(), first, inner.height()), clip);
                place(children.get(1), new UiRect(inner.x() + first + gap, inner.y(),
                    available - first, inner.height()), clip);
            } else {
                place(children.get(0), new UiRect(inner.x(), inner.y(), inner.width(), first), clip);
                place(children.get(1), new UiRect(inner.x(), inner.y() + first + gap,
                    inner.width(), available - first), clip);
            }
            // The pane reports its whole content box as its content size.
            contentSizes.put(node, new UiMeasuredSize(inner.width(), inner.height()));
        }

        /**
         * Every child is aligned independently inside the whole content box, so the children
         * overlap. The content size is the largest placed width and height.
         */
        private void placeStack(UiNode node, UiRect inner, UiRect clip) {
            int maxWidth = 0;
            int maxHeight = 0;
            for (UiNode child : visibleChildren(node)) {
                UiMeasuredSize measured = measure(child, inner.width(), inner.height());
                int width = alignedSize(measured.width(), inner.width(), child.modifier().horizontalAlignment());
                int height = alignedSize(measured.height(), inner.height(), child.modifier().verticalAlignment());
                int x = alignedPosition(inner.x(), inner.width(), width, child.modifier().horizontalAlignment());
                int y = alignedPosition(inner.y(), inner.height(), height, child.modifier().verticalAlignment());
                place(child, new UiRect(x, y, width, height), clip);
                maxWidth = Math.max(maxWidth, width);
                maxHeight = Math.max(maxHeight, height);
            }
            contentSizes.put(node, new UiMeasuredSize(maxWidth, maxHeight));
        }

        /**
         * Breaks rows with the same greedy rule as measureFlow, then positions each row by the
         * flow's row alignment. Toolbars that fall back to flow layout are start-aligned. Each
         * item is aligned vertically within its row's height.
         */
        private void placeFlow(UiNode node, UiRect inner, UiRect clip) {
            int gap = effectiveGap(node);
            List<FlowRow> rows = new ArrayList<>();
            List<FlowItem> items = new ArrayList<>();
            int rowWidth = 0;
            int rowHeight = 0;
            for (UiNode child : visibleChildren(node)) {
                UiMeasuredSize size = measure(child, inner.width(), inner.height());
                int addition = (items.isEmpty() ? 0 : gap) + size.width();
                if (!items.isEmpty() && rowWidth + addition > inner.width()) {
                    rows.add(new FlowRow(List.copyOf(items), rowWidth, rowHeight));
                    items.clear();
                    rowWidth = 0;
                    rowHeight = 0;
                    // The gap is dropped for the first item of a new row.
                    addition = size.width();
                }
                items.add(new FlowItem(child, size));
                rowWidth += addition;
                rowHeight = Math.max(rowHeight, size.height());
            }
            if (!items.isEmpty()) {
                rows.add(new FlowRow(List.copyOf(items), rowWidth, rowHeight));
            }
            UiAlignment.Horizontal alignment = node.type() == UiNodeType.FLOW
                ? node.payload(UiNodePayload.Flow.class).spec().rowAlignment()
                : UiAlignment.Horizontal.START;
            int y = inner.y();
            int maximumWidth = 0;
            for (FlowRow row : rows) {
                int[] widths = row.items().stream().mapToInt(item -> item.size().width()).toArray();
                int placedWidth = row.width();
                // STRETCH shares the row's spare width evenly among items still below their
                // maximum. That maximum is the max width plus margin, or the full content width
                // when unlimited, and never less than the item's own width. In a 100 pixel row
                // holding items of 30 and 30 with a gap of 4, the 36 spare pixels become 18 each,
                // giving 48 and 48.
                if (alignment == UiAlignment.Horizontal.STRETCH) {
                    int remaining = Math.max(0, inner.width() - placedWidth);
                    int[] maximums = new int[widths.length];
                    for (int index = 0; index < widths.length; index++) {
                        int maximum = row.items().get(index).node().modifier().size().maxWidth();
                        long withMargin = maximum == Integer.MAX_VALUE ? inner.width()
                            : (long) maximum + effectiveMargin(row.items().get(index).node()).horizontal();
                        maximums[index] = Math.max(widths[index], (int) Math.min(inner.width(), withMargin));
                    }
                    while (remaining > 0) {
                        int active = 0;
                        for (int index = 0; index < widths.length; index++) {
                            if (widths[index] < maximums[index]) {
                                active++;
                            }
                        }
                        if (active == 0) {
                            break;
                        }
                        // Each share is at least 1, so a remainder smaller than the number of
                        // active items is still handed out one pixel at a time.
                        int share = Math.max(1, remaining / active);
                        boolean changed = false;
                        for (int index = 0; index < widths.length && remaining > 0; index++) {
                            int addition = Math.min(remaining, Math.min(share, maximums[index] - widths[index]));
                            if (addition > 0) {
                                widths[index] += addition;
                                remaining -= addition;
                                changed = true;
                            }
                        }
                        if (!changed) {
                            break;
                        }
                    }
                    // The row width is recomputed from the stretched widths so the alignment below
                    // sees the real width.
                    placedWidth = Arrays.stream(widths).sum() + Math.max(0, widths.length - 1) * gap;
                }
                int remaining = Math.max(0, inner.width() - placedWidth);
                int x = switch (alignment) {
                    case START, STRETCH -> inner.x();
                    case CENTER -> inner.x() + remaining / 2;
                    case END -> inner.x() + remaining;
                };
                // An item's height is limited to the space left above the bottom of the content
                // box, but the next row still starts a full row height lower.
                int availableRowHeight = Math.min(row.height(), Math.max(0, inner.bottom() - y));
                for (int index = 0; index < row.items().size(); index++) {
                    FlowItem item = row.items().get(index);
                    UiAlignment.Vertical verticalAlignment = item.node().modifier().verticalAlignment();
                    int height = alignedSize(item.size().height(), availableRowHeight, verticalAlignment);
                    int itemY = alignedPosition(y, availableRowHeight, height, verticalAlignment);
                    place(item.node(), new UiRect(x, itemY, widths[index], height), clip);
                    x += widths[index] + gap;
                }
                y += row.height() + gap;
                maximumWidth = Math.max(maximumWidth, placedWidth);
            }
            // The gap added after the last row is removed again.
            int contentHeight = rows.isEmpty() ? 0 : y - inner.y() - gap;
            contentSizes.put(node, new UiMeasuredSize(maximumWidth, Math.max(0, contentHeight)));
        }

        /**
         * Children are stacked at the full content width. Form fields are not passed through
         * place: their bounds, content bounds and clip are set directly from the row rectangle, so
         * their margin and padding are not applied, and their control is placed with the form's
         * label column decision.
         */
        private void placeForm(UiNode node, UiRect inner, UiRect clip) {
            boolean aligned = alignedForm(node, inner.width());
            int label = node.payload(UiNodePayload.Form.class).spec().labelWidth();
            int gap = effectiveGap(node);
            int y = inner.y();
            int maxWidth = 0;
            List<UiNode> children = visibleChildren(node);
            for (UiNode child : children) {
                UiMeasuredSize size = child.type() == UiNodeType.FORM_FIELD
                    ? measureFormField(child, inner.width(), inner.height(), aligned, label)
                    : measure(child, inner.width(), inner.height());
                // Each row gets its measured height, cut to the space left above the content
                // bottom, so rows past the bottom get zero height.
                UiRect rect = new UiRect(inner.x(), y, inner.width(),
                    Math.min(size.height(), Math.max(0, inner.bottom() - y)));
                if (child.type() == UiNodeType.FORM_FIELD) {
                    bounds.put(child, rect);
                    contentBounds.put(child, rect);
                    clips.put(child, clip.intersect(rect));
                    placeFormFieldChildren(child, rect, clips.get(child), aligned, label);
                } else {
                    place(child, rect, clip);
                }
                y += rect.height() + gap;
                maxWidth = Math.max(maxWidth, rect.width());
            }
            contentSizes.put(node, new UiMeasuredSize(maxWidth,
                Math.max(0, y - inner.y() - (children.isEmpty() ? 0 : gap))));
        }

        /**
         * Only the control is a child node; the label and support text get reserved space but no
         * bounds. In aligned mode the control sits right of the label column; otherwise it sits
         * below one text line and a small gap. In both modes the support line is taken from the
         * bottom.
         */
        private void placeFormFieldChildren(UiNode node, UiRect rect, UiRect clip,
                boolean aligned, int labelWidth) {
            UiNode control = node.children().getFirst();
            UiFormFieldSpec field = node.payload(UiNodePayload.FormField.class).spec();
            int line = textMetrics.lineHeight(false);
            int small = theme.metrics().spacingXs();
            int support = field.error().getString().isBlank() && field.help().getString().isBlank()
                ? 0 : line + small;
            if (aligned) {
                int label = Math.min(labelWidth, rect.width());
                int x = rect.x() + label + theme.metrics().spacingSm();
                int width = Math.max(0, rect.right() - x);
                place(control, new UiRect(x, rect.y(), width, Math.max(0, rect.height() - support)), clip);
            } else {
                int y = rect.y() + line + small;
                place(control, new UiRect(rect.x(), y, rect.width(),
                    Math.max(0, rect.height() - (line + small + support))), clip);
            }
            contentSizes.put(node, new UiMeasuredSize(rect.width(), rect.height()));
        }

        /**
         * Cells are positioned from their column index and span. A cell's width is cut at the
         * right edge of the content box, and its height is the height of its row.
         */
        private void placeGrid(UiNode node, UiRect inner, UiRect clip) {
            GridPlan plan = gridPlan(node, inner.width(), inner.height());
            int gap = effectiveGap(node);
            for (GridCell cell : plan.cells) {
                int x = inner.x() + cell.column * (plan.cellWidth + gap);
                int width = cell.span * plan.cellWidth + Math.max(0, cell.span - 1) * gap;
                int y = inner.y() + plan.rowOffsets[cell.row];
                place(cell.node, new UiRect(x, y, Math.min(width, Math.max(0, inner.right() - x)),
                    plan.rowHeights[cell.row]), clip);
            }
            contentSizes.put(node, new UiMeasuredSize(plan.width, plan.height));
        }

        /**
         * Fixed grids use their column count; auto-fit grids fit as many columns of at least
         * minimumCellWidth as the width allows: 300 pixels with a gap of 8 and a minimum of 90
         * give 308 / 98 = 3. Children are then placed left to right, wrapping when a span does not
         * fit, and each row is as tall as its tallest cell.
         */
        private GridPlan gridPlan(UiNode node, int aw, int ah) {
            UiNodePayload.Grid grid = node.payload(UiNodePayload.Grid.class);
            int gap = effectiveGap(node);
            int columns = grid.mode() == UiNodePayload.GridMode.FIXED
                ? grid.columns()
                : Math.max(1, (aw + gap) / (grid.minimumCellWidth() + gap));
            // The columns are capped at the sum of the visible children's spans, so two
            // single-span children in a 3-column auto grid use 2 wider columns instead of leaving
            // one empty. Spans are indexed by position among all children, visible or not.
            long usefulTracks = 0;
            for (int index = 0; index < node.children().size(); index++) {
                if (node.children().get(index).modifier().visible()) {
                    usefulTracks += index < grid.spans().size() ? grid.spans().get(index) : 1L;
                }
            }
            columns = Math.max(1, Math.min(columns,
                (int) Math.min(Integer.MAX_VALUE, Math.max(1L, usefulTracks))));
            int cellWidth = Math.max(0, (aw - Math.max(0, columns - 1) * gap) / columns);
            List<GridCell> cells = new ArrayList<>();
            List<Integer> rowHeights = new ArrayList<>();
            int row = 0;
            int column = 0;
            for (int i = 0; i < node.children().size(); i++) {
                UiNode child = node.children().get(i);
                if (!child.modifier().visible()) {
                    continue;
                }
                int span = i < grid.spans().size() ? grid.spans().get(i) : 1;
                // A span is clamped to between 1 and the column count, so an oversized span fills
                // a whole row rather than overflowing it.
                span = Math.max(1, Math.min(span, columns));
                if (column + span > columns) {
                    row++;
                    column = 0;
                }
                while (rowHeights.size() <= row) {
                    rowHeights.add(0);
                }
                int width = span * cellWidth + Math.max(0, span - 1) * gap;
                UiMeasuredSize measured = measure(child, width, ah);
                rowHeights.set(row, Math.max(rowHeights.get(row), measured.height()));
                cells.add(new GridCell(child, row, column, span));
                column += span;
                if (column >= columns) {
                    row++;
                    column = 0;
                }
            }
            // The row offsets are running sums of the row heights plus a gap between rows,
            // measured from the top of the content box.
            int[] heights = rowHeights.stream().mapToInt(Integer::intValue).toArray();
            int[] offsets = new int[heights.length];
            int height = 0;
            for (int i = 0; i < heights.length; i++) {
                offsets[i] = height;
                height += heights[i] + (i + 1 < heights.length ? gap : 0);
            }
            // The grid width is rebuilt from the cell width, so the remainder of the division is
            // left unused: 302 pixels with 3 columns and a gap of 8 give 95 pixel cells and a 301
            // pixel grid.
            return new GridPlan(columns * cellWidth + Math.max(0, columns - 1) * gap, height, cellWidth,
                heights, offsets, cells);
        }

        /**
         * Row nodes are not passed through place: each row's bounds, content bounds and clip are
         * set directly at the full content width, and the row's own margin and padding are not
         * applied. The cells in a row are clipped to that row.
         */
        private void placeTable(UiNode node, UiRect inner, UiRect clip) {
            int[] widths = tableWidths(node, inner.width());
            int gap = effectiveGap(node);
            int y = inner.y();
            int contentHeight = 0;
            for (UiNode row : visibleChildren(node)) {
                int height = measureTableRow(row, widths, inner.height()).height();
                bounds.put(row, new UiRect(inner.x(), y, inner.width(), height));
                contentBounds.put(row, bounds.get(row));
                clips.put(row, clip.intersect(bounds.get(row)));
                int x = inner.x();
                for (int i = 0; i < row.children().size(); i++) {
                    UiNode cell = row.children().get(i);
                    // Cells beyond the declared column count are not placed.
                    if (i >= widths.length) {
                        break;
                    }
                    UiMeasuredSize measured = measure(cell, widths[i], height);
                    UiAlignment.Vertical alignment = cell.modifier().verticalAlignment();
                    int cellHeight = alignedSize(measured.height(), height, alignment);
                    int cellY = alignedPosition(y, height, cellHeight, alignment);
                    place(cell, new UiRect(x, cellY, widths[i], cellHeight), clips.get(row));
                    x += widths[i] + gap;
                }
                contentSizes.put(row, new UiMeasuredSize(inner.width(), height));
                y += height + gap;
                contentHeight += height + gap;
            }
            if (contentHeight > 0) {
                contentHeight -= gap;
            }
            contentSizes.put(node, new UiMeasuredSize(inner.width(), contentHeight));
        }

        private int[] tableWidths(UiNode node, int available) {
            List<UiTableColumn> columns = node.payload(UiNodePayload.Table.class).columns();
            return tableWidths(columns, visibleChildren(node), effectiveGap(node), available);
        }

        /**
         * FIXED columns take their value, WEIGHTED columns share what is left of the usable width
         * in proportion to their values, and all other kinds take their widest cell. Usable 200
         * with a fixed 50 and weights 1 and 2 gives 50, 50 and 100.
         */
        private int[] tableWidths(List<UiTableColumn> columns, List<UiNode> rows, int gap, int available) {
            int gapTotal = Math.max(0, columns.size() - 1) * gap;
            int usable = Math.max(0, available - gapTotal);
            int[] widths = new int[columns.size()];
            int weighted = 0;
            int used = 0;
            for (int i = 0; i < columns.size(); i++) {
                UiTableColumn column = columns.get(i);
                if (column.kind() == UiTableColumn.Kind.FIXED) {
                    widths[i] = column.value();
                } else if (column.kind() == UiTableColumn.Kind.WEIGHTED) {
                    weighted += column.value();
                } else {
                    // Any other column kind takes the widest cell in that column across all
                    // visible rows. Cells are measured against the whole usable width.
                    for (UiNode row : rows) {
                        if (i < row.children().size()) {
                            widths[i] = Math.max(widths[i], measure(row.children().get(i), usable, UNBOUNDED).width());
                        }
                    }
                }
                used += widths[i];
            }
            int remaining = Math.max(0, usable - used);
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).kind() == UiTableColumn.Kind.WEIGHTED) {
                    // The integer division can leave a few pixels; they go to the last weighted
                    // column below. With 151 left and weights 1 and 1, the shares are 75 and 75
                    // and the last one gets 1 more.
                    widths[i] = weighted == 0 ? 0 : remaining * columns.get(i).value() / weighted;
                }
            }
            int total = Arrays.stream(widths).sum();
            if (total > usable) {
                // Shrinking with all-zero minimums lets any column shrink, down to zero if needed,
                // until the total fits.
                shrink(widths, new int[widths.length], total - usable);
            } else if (total < usable && weighted > 0) {
                for (int i = widths.length - 1; i >= 0; i--) {
                    if (columns.get(i).kind() == UiTableColumn.Kind.WEIGHTED) {
                        widths[i] += usable - total;
                        break;
                    }
                }
            }
            return widths;
        }

        /**
         * A row is as tall as its tallest cell, each cell measured at its column width. The width
         * returned is the plain sum of the column widths, without gaps.
         */
        private UiMeasuredSize measureTableRow(UiNode row, int[] widths, int ah) {
            int height = 0;
            for (int i = 0; i < Math.min(widths.length, row.children().size()); i++) {
                height = Math.max(height, measure(row.children().get(i), widths[i], ah).height());
            }
            return new UiMeasuredSize(Arrays.stream(widths).sum(), height);
        }

        /**
         * Measures the child unbounded on the scrolling axes and reserves a vertical gutter when
         * the policy shows a bar that takes space and either always shows it or the content
         * overflows. It clamps the requested offsets into the scrollable range and places the
         * child at its full content size, shifted by those offsets, clipped to the viewport
         * without the gutter.
         */
        private void placeScroll(UiNode node, UiRect inner, UiRect scrollClip) {
            UiNodePayload.Scroll scroll = node.payload(UiNodePayload.Scroll.class);
            UiNode child = node.children().getFirst();
            UiMeasuredSize measured = measure(child, scroll.horizontal() ? UNBOUNDED : inner.width(),
                scroll.vertical() ? UNBOUNDED : inner.height());
            boolean reserveVerticalGutter = scroll.vertical()
                && scroll.scrollbarPolicy() != UiScrollbarPolicy.HIDDEN
                && scroll.scrollbarPolicy() != UiScrollbarPolicy.OVERLAY
                && (scroll.scrollbarPolicy() == UiScrollbarPolicy.ALWAYS
                    || measured.height() > inner.height());
            int gutter = reserveVerticalGutter
                ? Math.min(VERTICAL_SCROLLBAR_GUTTER, inner.width()) : 0;
            int viewportWidth = Math.max(0, inner.width() - gutter);
            // A narrower viewport can change how the content wraps, so the child is measured again
            // at that width when it does not scroll horizontally.
            if (gutter > 0 && !scroll.horizontal()) {
                measured = measure(child, viewportWidth, scroll.vertical() ? UNBOUNDED : inner.height());
            }
            // The content is at least as large as the viewport, so a short child still fills the
            // visible area and the scroll range is zero.
            int contentWidth = Math.max(viewportWidth, measured.width());
            int contentHeight = Math.max(inner.height(), measured.height());
            UiScrollPosition raw = Objects.requireNonNullElse(
                scrollOffsets.apply(node.requiredKey()), UiScrollPosition.ZERO);
            // Offsets are clamped to between 0 and the content size minus the viewport: with
            // content 500 high, a viewport of 200 and a requested 350, the vertical offset becomes
            // 300.
            int xOffset = (int) Math.round(Math.max(0D, Math.min(Math.max(0, contentWidth - viewportWidth), raw.x())));
            int yOffset = (int) Math.round(Math.max(0D, Math.min(Math.max(0, contentHeight - inner.height()), raw.y())));
            scrollPositions.put(node, new UiScrollPosition(xOffset, yOffset));
            UiRect childClip = scrollClip.intersect(new UiRect(inner.x(), inner.y(), viewportWidth, inner.height()));
            place(child, new UiRect(inner.x() - xOffset, inner.y() - yOffset, contentWidth, contentHeight), childClip);
            // The width reported covers the content and the gutter only when the node scrolls
            // horizontally; otherwise it is the content box width.
            contentSizes.put(node, new UiMeasuredSize(scroll.horizontal()
                ? contentWidth + gutter : inner.width(), contentHeight));
        }

        /**
         * The proxy is placed under its own identity, so its children's entries come from placing
         * the proxy, and the proxy itself also gets entries in the maps. The proxy's types have no
         * default padding and its modifier sets only the gap, so its content box matches the
         * adaptive node's.
         */
        private void placeAdaptive(UiNode node, UiRect inner, UiRect clip) {
            UiNode proxy = adaptiveProxy(node, inner.width());
            place(proxy, inner, clip);
            contentSizes.put(node, contentSizes.getOrDefault(proxy, measure(proxy, inner.width(), inner.height())));
        }

        /**
         * Resolves the arrangement for the width and orders the children by its key list, taking
         * the first child with each key, then appends every child not yet listed in its original
         * order. A new proxy node is built on each call.
         */
        private UiNode adaptiveProxy(UiNode node, int width) {
            UiAdaptiveArrangement arrangement = node.payload(UiNodePayload.Adaptive.class).spec().resolve(width);
            List<UiNode> ordered = new ArrayList<>();
            for (UiKey key : arrangement.order()) {
                node.children().stream().filter(child -> child.requiredKey().equals(key)).findFirst()
                    .ifPresent(ordered::add);
            }
            for (UiNode child : node.children()) {
                if (!ordered.contains(child)) {
                    ordered.add(child);
                }
            }
            UiModifier proxyModifier = UiModifier.builder().gap(effectiveGap(node)).build();
            return switch (arrangement.kind()) {
                case ROW -> UiNode.builder(UiNodeType.ROW,
                        new UiNodePayload.Container(UiNodePayload.ContainerKind.ROW))
                    .modifier(proxyModifier).children(ordered).build();
                case COLUMN -> UiNode.builder(UiNodeType.COLUMN,
                        new UiNodePayload.Container(UiNodePayload.ContainerKind.COLUMN))
                    .modifier(proxyModifier).children(ordered).build();
                case SPLIT -> UiNode.builder(UiNodeType.SPLIT_PANE,
                        new UiNodePayload.Container(UiNodePayload.ContainerKind.SPLIT_PANE,
                            arrangement.splitRatio(), arrangement.orientation()))
                    .modifier(proxyModifier).children(ordered).build();
                case GRID, AUTO_GRID -> {
                    // Spans are looked up by child key, with 1 for any child the arrangement does
                    // not mention.
                    List<Integer> spans = ordered.stream()
                        .map(child -> arrangement.spans().getOrDefault(child.requiredKey(), 1)).toList();
                    UiNodePayload.Grid grid = arrangement.kind() == UiAdaptiveArrangement.Kind.GRID
                        ? UiNodePayload.Grid.fixed(arrangement.columns(), spans)
                        : UiNodePayload.Grid.autoFit(arrangement.minimumCellWidth(), spans);
                    yield UiNode.builder(UiNodeType.GRID, grid)
                        .modifier(proxyModifier).children(ordered).build();
                }
            };
        }

        /**
         * Lays out items in rows of the estimated extent. Whether a gutter is needed is decided
         * from the height at full width; the columns, rows and total height are then computed
         * again for the narrower viewport. Only rows near the clamped scroll offset are placed,
         * but offsets and extents are recorded for every visible item.
         */
        private void placeVirtual(UiNode node, UiRect inner, UiRect clip) {
            UiNodePayload.Virtualized virtual = node.payload(UiNodePayload.Virtualized.class);
            List<UiNode> items = visibleChildren(node);
            int gap = effectiveGap(node);
            if (virtual.extentMode() == UiVirtualExtentMode.MEASURED) {
                placeMeasuredVirtualList(node, items, inner, clip, gap);
                return;
            }
            int initialColumns = virtualColumns(node, inner.width());
            int initialRows = (items.size() + initialColumns - 1) / initialColumns;
            int initialHeight = Math.max(0, initialRows * virtual.estimatedExtent()
                + Math.max(0, initialRows - 1) * gap);
            int gutter = initialHeight > inner.height()
                ? Math.min(VERTICAL_SCROLLBAR_GUTTER, inner.width()) : 0;
            UiRect viewport = new UiRect(inner.x(), inner.y(), Math.max(0, inner.width() - gutter), inner.height());
            UiRect viewportClip = clip.intersect(viewport);
            int columns = virtualColumns(node, viewport.width());
            // Data tables share one set of column widths across all rows, taken from the payload's
            // columns and sized to the viewport width.
            int[] tableWidths = virtual.kind() == UiNodePayload.VirtualKind.DATA_TABLE
                ? tableWidths(virtual.tableColumns(), items, gap, viewport.width()) : null;
            int rowPitch = virtual.estimatedExtent() + gap;
            int rows = (items.size() + columns - 1) / columns;
            int totalHeight = Math.max(0, rows * virtual.estimatedExtent() + Math.max(0, rows - 1) * gap);
            UiScrollPosition raw = Objects.requireNonNullElse(
                scrollOffsets.apply(node.requiredKey()), UiScrollPosition.ZERO);
            int offset = (int) Math.round(Math.max(0D, Math.min(Math.max(0, totalHeight - viewport.height()), raw.y())));
            scrollPositions.put(node, new UiScrollPosition(0D, offset));
            // The visible row range is widened by the overscan on both sides. With a row pitch of
            // 24, an offset of 100, a viewport of 60 and an overscan of 2, the first row is 100 /
            // 24 - 2 = 2 and the end is ceil(160 / 24) + 2 + 1 = 10, capped at the row count.
            int firstRow = Math.max(0, offset / Math.max(1, rowPitch) - virtual.overscan());
            int lastRow = Math.min(rows, (offset + viewport.height() + Math.max(1, rowPitch) - 1)
                / Math.max(1, rowPitch) + virtual.overscan() + 1);
            int cellWidth = Math.max(0, (viewport.width() - Math.max(0, columns - 1) * gap) / columns);
            List<Integer> offsets = new ArrayList<>(items.size());
            List<Integer> extents = new ArrayList<>(items.size());
            for (int index = 0; index < items.size(); index++) {
                // Items in the same grid row share one offset, the row index times the row pitch.
                offsets.add(index / columns * rowPitch);
                extents.add(virtual.estimatedExtent());
            }
            virtualRowOffsets.put(node, offsets);
            virtualRowExtents.put(node, extents);
            for (int row = firstRow; row < lastRow; row++) {
                for (int column = 0; column < columns; column++) {
                    int index = row * columns + column;
                    if (index >= items.size()) {
                        break;
                    }
                    int x = viewport.x() + column * (cellWidth + gap);
                    // Positions are shifted up by the scroll offset, so rows above the viewport
                    // get y values above its top edge and are cut off by viewportClip.
                    int y = viewport.y() + row * rowPitch - offset;
                    UiNode child = items.get(index);
                    UiRect rowBounds = new UiRect(x, y, cellWidth, virtual.estimatedExtent());
                    if (tableWidths == null) {
                        place(child, rowBounds, viewportClip);
                    } else {
                        placeVirtualTableRow(child, rowBounds, viewportClip, tableWidths, gap);
                    }
                }
            }
            contentSizes.put(node, new UiMeasuredSize(inner.width(), totalHeight));
        }

        /**
         * Measures every item's real height at the width, reserves a gutter and measures again if
         * the total overflows, then uses binary searches over the cumulative offsets to find the
         * items that intersect the viewport. Only those items, widened by the overscan, are
         * placed.
         */
        private void placeMeasuredVirtualList(UiNode node, List<UiNode> items, UiRect inner,
                UiRect clip, int gap) {
            List<Integer> extents = measuredVirtualExtents(items, inner.width());
            int totalHeight = extentTotal(extents, gap);
            int gutter = totalHeight > inner.height()
                ? Math.min(VERTICAL_SCROLLBAR_GUTTER, inner.width()) : 0;
            UiRect viewport = new UiRect(inner.x(), inner.y(), Math.max(0, inner.width() - gutter), inner.height());
            if (gutter > 0) {
                // Re-measure at the narrower width; the reserved gutter may wrap text differently.
                extents = measuredVirtualExtents(items, viewport.width());
                totalHeight = extentTotal(extents, gap);
            }
            List<Integer> offsets = extentOffsets(extents, gap);
            virtualRowOffsets.put(node, offsets);
            virtualRowExtents.put(node, extents);
            UiScrollPosition raw = Objects.requireNonNullElse(
                scrollOffsets.apply(node.requiredKey()), UiScrollPosition.ZERO);
            int offset = (int) Math.round(Math.max(0D,
                Math.min(Math.max(0, totalHeight - viewport.height()), raw.y())));
            scrollPositions.put(node, new UiScrollPosition(0D, offset));
            // With offsets 0, 34 and 58, extents 30, 20 and 40, a scroll offset of 40 and a 30
            // pixel viewport, the first item whose bottom passes 40 is index 1, and the first
            // starting at or below 70 is 3, so items 1 and 2 are placed.
            int first = firstIntersecting(offsets, extents, offset);
            int last = lowerBound(offsets, offset + viewport.height());
            int overscan = node.payload(UiNodePayload.Virtualized.class).overscan();
            first = Math.max(0, first - overscan);
            // The end index is raised to at least the start before the overscan is added, so the
            // range is never reversed.
            last = Math.min(items.size(), Math.max(first, last) + overscan);
            UiRect viewportClip = clip.intersect(viewport);
            for (int index = first; index < last; index++) {
                place(items.get(index), new UiRect(viewport.x(),
                    viewport.y() + offsets.get(index) - offset, viewport.width(),
                    extents.get(index)), viewportClip);
            }
            contentSizes.put(node, new UiMeasuredSize(inner.width(), totalHeight));
        }

        /**
         * Each item is measured with unbounded height at the width and cached by key and width for
         * the rest of the call. Extents are at least 1, so the offsets strictly increase as the
         * binary searches expect.
         */
        private List<Integer> measuredVirtualExtents(List<UiNode> items, int width) {
            List<Integer> extents = new ArrayList<>(items.size());
            for (UiNode item : items) {
                UiMeasuredSize size = virtualMeasurements
                    .computeIfAbsent(item.requiredKey(), ignored -> new HashMap<>())
                    .computeIfAbsent(width, ignored -> measure(item, width, UNBOUNDED));
                extents.add(Math.max(1, size.height()));
            }
            return List.copyOf(extents);
        }

        /**
         * Each offset is the sum of the earlier extents plus one gap per earlier item, capped at
         * UNBOUNDED.
         */
        private static List<Integer> extentOffsets(List<Integer> extents, int gap) {
            List<Integer> offsets = new ArrayList<>(extents.size());
            int cursor = 0;
            for (int index = 0; index < extents.size(); index++) {
                offsets.add(cursor);
                cursor = safeAdd(cursor, extents.get(index));
                if (index + 1 < extents.size()) {
                    cursor = safeAdd(cursor, gap);
                }
            }
            return List.copyOf(offsets);
        }

        /**
         * Sums the extents plus a gap between neighbours; an empty list gives 0.
         */
        private static int extentTotal(List<Integer> extents, int gap) {
            int total = Math.max(0, extents.size() - 1) * gap;
            for (int extent : extents) {
                total = safeAdd(total, extent);
            }
            return total;
        }

        /**
         * Returns the first index whose bottom edge lies below value, or the size when every item
         * ends at or above it. It relies on offsets plus extents increasing with the index.
         */
        private static int firstIntersecting(List<Integer> offsets, List<Integer> extents, int value) {
            int low = 0;
            int high = offsets.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (offsets.get(middle) + extents.get(middle) <= value) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        /**
         * Returns the first index whose value is at least target, which serves as the exclusive
         * end of the visible range.
         */
        private static int lowerBound(List<Integer> values, int target) {
            int low = 0;
            int high = values.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (values.get(middle) < target) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        /**
         * Lists and data tables have one column. Grids use their explicit column count unless it
         * is Integer.MAX_VALUE, in which case the count fits as many columns of the minimum cell
         * width as the width allows, the same formula gridPlan uses for auto-fit.
         */
        private int virtualColumns(UiNode node, int width) {
            UiNodePayload.Virtualized virtual = node.payload(UiNodePayload.Virtualized.class);
            if (virtual.kind() != UiNodePayload.VirtualKind.GRID) {
                return 1;
            }
            if (virtual.columns() != Integer.MAX_VALUE) {
                return Math.max(1, virtual.columns());
            }
            int gap = effectiveGap(node);
            return Math.max(1, (width + gap) / (virtual.minimumCellWidth() + gap));
        }

        /**
         * Works like a table row in placeTable: the row's bounds are set directly without its
         * margin or padding, and the cells are placed across the shared column widths and clipped
         * to the row. Cells beyond the column count are skipped.
         */
        private void placeVirtualTableRow(UiNode row, UiRect rowBounds, UiRect clip,
                int[] widths, int gap) {
            if (!row.modifier().visible()) {
                return;
            }
            bounds.put(row, rowBounds);
            contentBounds.put(row, rowBounds);
            UiRect rowClip = clip.intersect(rowBounds);
            clips.put(row, rowClip);
            int x = rowBounds.x();
            for (int index = 0; index < Math.min(widths.length, row.children().size()); index++) {
                UiNode cell = row.children().get(index);
                UiMeasuredSize measured = measure(cell, widths[index], rowBounds.height());
                UiAlignment.Vertical alignment = cell.modifier().verticalAlignment();
                int height = alignedSize(measured.height(), rowBounds.height(), alignment);
                int y = alignedPosition(rowBounds.y(), rowBounds.height(), height, alignment);
                place(cell, new UiRect(x, y, widths[index], height), rowClip);
                x += widths[index] + gap;
            }
            contentSizes.put(row, new UiMeasuredSize(rowBounds.width(), rowBounds.height()));
        }

        /**
         * Children are measured against the content box and handed to the widget, which may return
         * one rectangle per child. An empty list means the default arrangement: each child is
         * aligned inside the content box, as in a stack. The content size reaches from the content
         * origin to the farthest right and bottom child edges.
         */
        private void placeCustom(UiNode node, UiRect inner, UiRect clip) {
            List<UiNode> children = visibleChildren(node);
            List<UiMeasuredSize> measured = children.stream()
                .map(child -> measure(child, inner.width(), inner.height())).toList();
            List<UiRect> arranged = node.payload(UiNodePayload.Custom.class).widget()
                .arrangeChildren(new CustomUiLayoutContext(inner, children, measured, theme));
            // A non-empty list with a different count cannot be matched to the children, so it is
            // rejected.
            if (!arranged.isEmpty() && arranged.size() != children.size()) {
                throw new IllegalArgumentException(
                    "Custom widget arrangement must return one bounds entry per child");
            }
            int maxRight = inner.x();
            int maxBottom = inner.y();
            for (int index = 0; index < children.size(); index++) {
                UiRect childBounds;
                if (arranged.isEmpty()) {
                    UiMeasuredSize size = measured.get(index);
                    UiNode child = children.get(index);
                    int childWidth = alignedSize(size.width(), inner.width(),
                        child.modifier().horizontalAlignment());
                    int childHeight = alignedSize(size.height(), inner.height(),
                        child.modifier().verticalAlignment());
                    childBounds = new UiRect(
                        alignedPosition(inner.x(), inner.width(), childWidth,
                            child.modifier().horizontalAlignment()),
                        alignedPosition(inner.y(), inner.height(), childHeight,
                            child.modifier().verticalAlignment()),
                        childWidth, childHeight);
                } else {
                    childBounds = arranged.get(index);
                }
                place(children.get(index), childBounds, clip);
                maxRight = Math.max(maxRight, childBounds.right());
                maxBottom = Math.max(maxBottom, childBounds.bottom());
            }
            contentSizes.put(node, new UiMeasuredSize(Math.max(0, maxRight - inner.x()),
                Math.max(0, maxBottom - inner.y())));
        }

        /**
         * Explicit insets win over a spacing token, and a token wins over the type default; only
         * cards, panels, sections, action surfaces and pages have default padding.
         */
        private UiInsets effectivePadding(UiNode node) {
            UiModifier modifier = node.modifier();
            if (modifier.padding().isPresent()) {
                return modifier.padding().get();
            }
            if (modifier.paddingToken().isPresent()) {
                return UiInsets.all(theme.spacing(modifier.paddingToken().get()));
            }
            return switch (node.type()) {
                case PANEL, SECTION, ACTION_SURFACE, SELECTABLE_CARD -> theme.metrics().cardPadding();
                case PAGE -> theme.metrics().screenPadding();
                default -> UiInsets.NONE;
            };
        }

        /**
         * Same precedence as padding, but with no type default: nodes without an explicit margin
         * or token get none.
         */
        private UiInsets effectiveMargin(UiNode node) {
            UiModifier modifier = node.modifier();
            if (modifier.margin().isPresent()) {
                return modifier.margin().get();
            }
            if (modifier.marginToken().isPresent()) {
                return UiInsets.all(theme.spacing(modifier.marginToken().get()));
            }
            return UiInsets.NONE;
        }

        /**
         * Explicit gap, then spacing token, then a type default: medium for pages and forms, extra
         * small for card-like containers, small for flows, lists, grids, tables and virtual
         * containers, and 0 for the rest.
         */
        private int effectiveGap(UiNode node) {
            UiModifier modifier = node.modifier();
            if (modifier.gap().isPresent()) {
                return modifier.gap().getAsInt();
            }
            if (modifier.gapToken().isPresent()) {
                return theme.spacing(modifier.gapToken().get());
            }
            return switch (node.type()) {
                case PAGE, FORM -> theme.metrics().spacingMd();
                case PANEL, SECTION, ACTION_SURFACE, SELECTABLE_CARD -> theme.metrics().spacingXs();
                case TOOLBAR, FLOW, LIST, FORM_FIELD, GRID, TABLE, ADAPTIVE,
                        VIRTUAL_LIST, VIRTUAL_GRID, VIRTUAL_DATA_TABLE -> theme.metrics().spacingSm();
                default -> 0;
            };
        }

        /**
         * An explicit pixel height wins; otherwise the theme's height for the control size, with
         * STANDARD when none is set.
         */
        private int effectiveControlHeight(UiNode node) {
            if (node.modifier().controlHeight().isPresent()) {
                return node.modifier().controlHeight().getAsInt();
            }
            return theme.metrics().controlHeight(
                node.modifier().controlSize().orElse(UiControlSize.STANDARD));
        }

        /**
         * Keeps the children's order. gridPlan walks all children itself instead, because spans
         * are indexed by position among every child.
         */
        private List<UiNode> visibleChildren(UiNode node) {
            return node.children().stream().filter(child -> child.modifier().visible()).toList();
        }

        /**
         * A preferred size of 0 means none; a preferred size can raise the natural size but not
         * lower it. The result is then clamped to min and max, with min winning when the two
         * conflict, and finally to what is available. Natural 40, preferred 100, max 80 and
         * available 60 give 60.
         */
        private static int constrain(int natural, int available, int minimum, int preferred,
                int maximum) {
            int desired = preferred == 0 ? natural : Math.max(natural, preferred);
            desired = Math.max(minimum, Math.min(desired, maximum));
            return Math.max(0, Math.min(desired, available));
        }

        /**
         * STRETCH fills the available size; every other alignment keeps the natural size, cut to
         * the available size.
         */
        private static int alignedSize(int natural, int available, Object alignment) {
            return alignment == UiAlignment.Horizontal.STRETCH
                || alignment == UiAlignment.Vertical.STRETCH
                ? available : Math.min(natural, available);
        }

        /**
         * CENTER splits the spare space with integer division (size 4 in 11 starts 3 pixels in),
         * END pushes the item to the far edge, and everything else starts at the leading edge.
         */
        private static int alignedPosition(int start, int available, int size, Object alignment) {
            if (alignment == UiAlignment.Horizontal.CENTER
                    || alignment == UiAlignment.Vertical.CENTER) {
                return start + (available - size) / 2;
            }
            if (alignment == UiAlignment.Horizontal.END
                    || alignment == UiAlignment.Vertical.END) {
                return start + available - size;
            }
            return start;
        }

        /**
         * Keeps available sizes in the range 0 to UNBOUNDED before they reach the cache key and
         * the measuring code.
         */
        private static int bounded(int value) {
            return Math.max(0, Math.min(value, UNBOUNDED));
        }

        /**
         * Caps a sum at UNBOUNDED, so adding up unbounded children stays at the limit instead of
         * growing past it.
         */
        private static int safeAdd(int left, int right) {
            return Math.min(UNBOUNDED, left + right);
        }

        /**
         * Negative sides from small available sizes are clamped to zero.
         */
        private static UiMeasuredSize square(int side) {
            return new UiMeasuredSize(Math.max(0, side), Math.max(0, side));
        }

        /**
         * row and column are track indices from the top-left; span is the number of columns the
         * cell covers.
         */
        private record GridCell(UiNode node, int row, int column, int span) { }
        /**
         * The row offsets are relative to the top of the grid's content box, and the width and
         * height include the gaps between tracks.
         */
        private record GridPlan(int width, int height, int cellWidth, int[] rowHeights,
            int[] rowOffsets, List<GridCell> cells) { }
        private record FlowItem(UiNode node, UiMeasuredSize size) { }
        /**
         * The width includes the gaps between the row's items; the height is that of its tallest
         * item.
         */
        private record FlowRow(List<FlowItem> items, int width, int height) { }
    }
}
