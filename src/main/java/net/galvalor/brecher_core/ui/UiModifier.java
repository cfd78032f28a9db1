/*
 * Holds one node's layout, text, focus, input and appearance settings as final fields that can be
 * set only through the nested Builder. The builder starts from fixed defaults and checks each
 * setter's argument. It keeps three pairs of alternatives exclusive: padding and margin as insets
 * or as a spacing token, gap as a number or a token, and control height as a number or a named
 * size; setting one side clears the other. toBuilder copies every field back into a builder, so a
 * variant can be derived without touching the source. Unset settings are stored as null and
 * reported through Optional or OptionalInt getters.
 */
package net.galvalor.brecher_core.ui;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;

/** Immutable per-node layout and visual properties. */
public final class UiModifier {
    /**
     * Never null: starts as content sizing, and the setter rejects null.
     */
    private final UiSizeConstraints size;
    /**
     * At most one of padding and paddingToken is non-null, because each setter clears the other;
     * both null means no padding was set.
     */
    private final UiInsets padding;
    private final UiSpacing paddingToken;
    private final UiInsets margin;
    private final UiSpacing marginToken;
    /**
     * Boxed so that null can mean unset; gap() exposes that as an empty OptionalInt. When set, it
     * is zero or more.
     */
    private final Integer gap;
    private final UiSpacing gapToken;
    private final UiAlignment.Horizontal horizontalAlignment;
    private final UiAlignment.Vertical verticalAlignment;
    private final UiAlignment.Horizontal textAlignment;
    /**
     * Always finite and greater than zero; the builder default is 1.0.
     */
    private final double textScale;
    private final int textPadding;
    private final double textOffsetX;
    private final double textOffsetY;
    /**
     * Exclusive with controlSize, in the same way as the padding pair; when set, it is at least 1.
     */
    private final Integer controlHeight;
    private final UiControlSize controlSize;
    private final boolean visible;
    private final boolean enabled;
    private final UiTooltip tooltip;
    /**
     * Held privately and handed out only as copies, so callers never share the stored Component.
     */
    private final Component narration;
    private final Integer tabOrder;
    private final boolean initialFocus;
    private final UiKeyChord shortcut;
    private final UiTone tone;
    /**
     * Packed ARGB colour, as named by the setter; null means no background colour was set.
     */
    private final Integer backgroundColor;
    private final boolean backgroundTopCornersOnly;

    /**
     * Every builder default: content size, stretch alignment on both axes, centred text at scale
     * 1.0 with padding 4, visible, enabled, empty tooltip and narration, default tone, and nothing
     * optional set.
     */
    public static final UiModifier DEFAULT = builder().build();

    /**
     * Takes the builder's fields as they stand, so later builder changes do not affect this
     * instance; narration is copied again so the builder's Component is not shared.
     */
    private UiModifier(Builder builder) {
        this.size = builder.size;
        this.padding = builder.padding;
        this.paddingToken = builder.paddingToken;
        this.margin = builder.margin;
        this.marginToken = builder.marginToken;
        this.gap = builder.gap;
        this.gapToken = builder.gapToken;
        this.horizontalAlignment = builder.horizontalAlignment;
        this.verticalAlignment = builder.verticalAlignment;
        this.textAlignment = builder.textAlignment;
        this.textScale = builder.textScale;
        this.textPadding = builder.textPadding;
        this.textOffsetX = builder.textOffsetX;
        this.textOffsetY = builder.textOffsetY;
        this.controlHeight = builder.controlHeight;
        this.controlSize = builder.controlSize;
        this.visible = builder.visible;
        this.enabled = builder.enabled;
        this.tooltip = builder.tooltip;
        this.narration = builder.narration.copy();
        this.tabOrder = builder.tabOrder;
        this.initialFocus = builder.initialFocus;
        this.shortcut = builder.shortcut;
        this.tone = builder.tone;
        this.backgroundColor = builder.backgroundColor;
        this.backgroundTopCornersOnly = builder.backgroundTopCornersOnly;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded with this instance's values; for example,
     * DEFAULT.toBuilder().gap(4).build() differs from DEFAULT only in its gap.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public UiSizeConstraints size() {
        return size;
    }

    /**
     * Empty whenever padding was given as a token instead; paddingToken() covers that case.
     */
    public Optional<UiInsets> padding() {
        return Optional.ofNullable(padding);
    }

    public Optional<UiSpacing> paddingToken() {
        return Optional.ofNullable(paddingToken);
    }

    public Optional<UiInsets> margin() {
        return Optional.ofNullable(margin);
    }

    public Optional<UiSpacing> marginToken() {
        return Optional.ofNullable(marginToken);
    }

    /**
     * Unboxes the stored Integer only when it is present, so an unset gap never throws.
     */
    public OptionalInt gap() {
        return gap == null ? OptionalInt.empty() : OptionalInt.of(gap);
    }

    public Optional<UiSpacing> gapToken() {
        return Optional.ofNullable(gapToken);
    }

    public UiAlignment.Horizontal horizontalAlignment() {
        return horizontalAlignment;
    }

    public UiAlignment.Vertical verticalAlignment() {
        return verticalAlignment;
    }

    public UiAlignment.Horizontal textAlignment() {
        return textAlignment;
    }

    public double textScale() {
        return textScale;
    }

    public int textPadding() {
        return textPadding;
    }

    public double textOffsetX() {
        return textOffsetX;
    }

    public double textOffsetY() {
        return textOffsetY;
    }

    public OptionalInt controlHeight() {
        return controlHeight == null ? OptionalInt.empty() : OptionalInt.of(controlHeight);
    }

    public Optional<UiControlSize> controlSize() {
        return Optional.ofNullable(controlSize);
    }

    public boolean visible() {
        return visible;
    }

    public boolean enabled() {
        return enabled;
    }

    public UiTooltip tooltip() {
        return tooltip;
    }

    /**
     * Returns a fresh copy on each call, so changes made to the result do not reach this modifier.
     */
    public Component narration() {
        return narration.copy();
    }

    /**
     * An unset tab order yields empty; any int, including negatives, can be stored, because the
     * setter does no range check.
     */
    public OptionalInt tabOrder() {
        return tabOrder == null ? OptionalInt.empty() : OptionalInt.of(tabOrder);
    }

    public boolean initialFocus() {
        return initialFocus;
    }

    public Optional<UiKeyChord> shortcut() {
        return Optional.ofNullable(shortcut);
    }

    public UiTone tone() {
        return tone;
    }

    public OptionalInt backgroundColor() {
        return backgroundColor == null ? OptionalInt.empty() : OptionalInt.of(backgroundColor);
    }

    public boolean backgroundTopCornersOnly() {
        return backgroundTopCornersOnly;
    }

    /**
     * Setters return this for chaining and throw at the call that breaks a rule, so build() does
     * no checks of its own. One builder can be built more than once, and each call makes a new
     * instance.
     */
    public static final class Builder {
        private UiSizeConstraints size = UiSizeConstraints.content();
        private UiInsets padding;
        private UiSpacing paddingToken;
        private UiInsets margin;
        private UiSpacing marginToken;
        private Integer gap;
        private UiSpacing gapToken;
        private UiAlignment.Horizontal horizontalAlignment = UiAlignment.Horizontal.STRETCH;
        private UiAlignment.Vertical verticalAlignment = UiAlignment.Vertical.STRETCH;
        /**
         * Text is centred by default, even though node alignment defaults to stretch.
         */
        private UiAlignment.Horizontal textAlignment = UiAlignment.Horizontal.CENTER;
        private double textScale = 1.0D;
        private int textPadding = 4;
        private double textOffsetX;
        private double textOffsetY;
        private Integer controlHeight;
        private UiControlSize controlSize;
        private boolean visible = true;
        private boolean enabled = true;
        private UiTooltip tooltip = UiTooltip.EMPTY;
        private Component narration = Component.empty();
        private Integer tabOrder;
        private boolean initialFocus;
        private UiKeyChord shortcut;
        private UiTone tone = UiTone.DEFAULT;
        private Integer backgroundColor;
        private boolean backgroundTopCornersOnly;

        /**
         * Private: instances come only from builder() and toBuilder().
         */
        private Builder() {
        }

        /**
         * Copies every field, nulls included, so the exclusive pairs carry over as they were;
         * narration is copied rather than shared.
         */
        private Builder(UiModifier source) {
            this.size = source.size;
            this.padding = source.padding;
            this.paddingToken = source.paddingToken;
            this.margin = source.margin;
            this.marginToken = source.marginToken;
            this.gap = source.gap;
            this.gapToken = source.gapToken;
            this.horizontalAlignment = source.horizontalAlignment;
            this.verticalAlignment = source.verticalAlignment;
            this.textAlignment = source.textAlignment;
            this.textScale = source.textScale;
            this.textPadding = source.textPadding;
            this.textOffsetX = source.textOffsetX;
            this.textOffsetY = source.textOffsetY;
            this.controlHeight = source.controlHeight;
            this.controlSize = source.controlSize;
            this.visible = source.visible;
            this.enabled = source.enabled;
            this.tooltip = source.tooltip;
            this.narration = source.narration.copy();
            this.tabOrder = source.tabOrder;
            this.initialFocus = source.initialFocus;
            this.shortcut = source.shortcut;
            this.tone = source.tone;
            this.backgroundColor = source.backgroundColor;
            this.backgroundTopCornersOnly = source.backgroundTopCornersOnly;
        }

        public Builder size(UiSizeConstraints v) { this.size = Objects.requireNonNull(v, "size"); return this; }
        /**
         * The insets and token setters for padding and margin each clear the other form, so the
         * last call wins: padding(insets) followed by padding(token) leaves only the token.
         */
        public Builder padding(UiInsets v) { this.padding = Objects.requireNonNull(v, "padding"); this.paddingToken = null; return this; }
        public Builder padding(UiSpacing v) { this.paddingToken = Objects.requireNonNull(v, "padding"); this.padding = null; return this; }
        public Builder margin(UiInsets v) { this.margin = Objects.requireNonNull(v, "margin"); this.marginToken = null; return this; }
        public Builder margin(UiSpacing v) { this.marginToken = Objects.requireNonNull(v, "margin"); this.margin = null; return this; }
        /**
         * Negative gaps are rejected and zero is allowed; setting a number clears any gap token.
         */
        public Builder gap(int v) {
            if (v < 0) {
                throw new IllegalArgumentException("Gap cannot be negative");
            }
            this.gap = v;
            this.gapToken = null;
            return this;
        }
        public Builder gap(UiSpacing v) { this.gapToken = Objects.requireNonNull(v, "gap"); this.gap = null; return this; }
        public Builder align(UiAlignment.Horizontal h, UiAlignment.Vertical v) {
            this.horizontalAlignment = Objects.requireNonNull(h, "horizontal");
            this.verticalAlignment = Objects.requireNonNull(v, "vertical");
            return this;
        }
        public Builder textAlign(UiAlignment.Horizontal v) { this.textAlignment = Objects.requireNonNull(v, "textAlignment"); return this; }
        public Builder textScale(double v) {
            // Rejects NaN, infinities, zero and negatives; for example, 0.0 or -1.5 throws while
            // 0.5 is accepted.
            if (!Double.isFinite(v) || v <= 0.0D) throw new IllegalArgumentException("Text scale must be finite and positive");
            this.textScale = v;
            return this;
        }
        public Builder textPadding(int v) {
            if (v < 0) throw new IllegalArgumentException("Text padding cannot be negative");
            this.textPadding = v;
            return this;
        }
        /**
         * Offsets may be negative but must be finite.
         */
        public Builder textOffsetX(double v) { if (!Double.isFinite(v)) throw new IllegalArgumentException("Text offset must be finite"); this.textOffsetX = v; return this; }
        public Builder textOffsetY(double v) { if (!Double.isFinite(v)) throw new IllegalArgumentException("Text offset must be finite"); this.textOffsetY = v; return this; }
        /**
         * Heights below 1 throw; a valid height clears controlSize, and controlSize(...) likewise
         * clears the height.
         */
        public Builder controlHeight(int v) { if (v < 1) throw new IllegalArgumentException("Control height must be positive"); this.controlHeight = v; this.controlSize = null; return this; }
        public Builder controlSize(UiControlSize v) { this.controlSize = Objects.requireNonNull(v, "controlSize"); this.controlHeight = null; return this; }
        public Builder visible(boolean v) { this.visible = v; return this; }
        public Builder enabled(boolean v) { this.enabled = v; return this; }
        public Builder tooltip(UiTooltip v) { this.tooltip = Objects.requireNonNull(v, "tooltip"); return this; }
        /**
         * The Component and String overloads wrap the text with UiTooltip.of, then pass through
         * the null check of the UiTooltip overload.
         */
        public Builder tooltip(Component v) { return tooltip(UiTooltip.of(v)); }
        public Builder tooltip(String v) { return tooltip(UiTooltip.of(v)); }
        public Builder narration(Component v) { this.narration = Objects.requireNonNull(v, "narration").copy(); return this; }
        /**
         * Wraps the string as a literal, untranslated Component.
         */
        public Builder narration(String v) { return narration(Component.literal(v)); }
        public Builder tabOrder(int v) { this.tabOrder = v; return this; }
        public Builder initialFocus(boolean v) { this.initialFocus = v; return this; }
        public Builder shortcut(UiKeyChord v) { this.shortcut = Objects.requireNonNull(v, "shortcut"); return this; }
        public Builder tone(UiTone v) { this.tone = Objects.requireNonNull(v, "tone"); return this; }
        /**
         * Stores the int unchanged and boxed, so backgroundColor() reports it as present.
         */
        public Builder backgroundColor(int argb) { this.backgroundColor = argb; return this; }
        public Builder backgroundTopCornersOnly(boolean value) { this.backgroundTopCornersOnly = value; return this; }

        public UiModifier build() {
            return new UiModifier(this);
        }
    }
}
