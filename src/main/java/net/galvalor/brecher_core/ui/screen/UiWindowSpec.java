/*
 * Holds a fixed set of window presentation options, with every field final and filled through a
 * fluent Builder. The static factories start a Builder with a presentation kind, a size and preset
 * options, and callers adjust that Builder before build copies its state into a new spec.
 * toBuilder goes the other way, copying a spec into a fresh Builder so a variant can be made while
 * the source stays unchanged. Optional integer settings are kept as nullable Integer and returned
 * as OptionalInt, so "unset" stays distinct from every int value. The Builder setters do the null
 * and range checks, and build adds none of its own.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.OptionalInt;

import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiScrollbarPolicy;

/** Typed presentation configuration for managed UI windows. */
public final class UiWindowSpec {
    private final UiWindowPresentation presentation;
    private final UiWindowSize size;
    private final UiOverflow overflow;
    private final UiScrollbarPolicy scrollbarPolicy;
    private final boolean pauseScreen;
    private final boolean scrim;
    /**
     * Null means no color was given, and scrimColor() then reports an empty OptionalInt.
     */
    private final Integer scrimColor;
    private final boolean rootSurface;
    private final boolean escapeCloses;
    private final PreviousScreenBehavior previousScreenBehavior;
    private final UiWindowAnchor anchor;
    private final UiWindowChrome chrome;
    private final UiInsets anchorMargins;
    /**
     * These three caps stay null until their Builder setters run, and each setter only accepts
     * values of 1 or more.
     */
    private final Integer maximumHeight;
    private final Integer maximumWidth;
    private final Integer preferredWidth;
    /**
     * The Builder starts this at 1.0, and its setter accepts values in (0, 1].
     */
    private final double maximumHeightFraction;
    private final double titleScale;
    private final Integer titleBarColor;

    /**
     * Each field is copied once here, so later calls on the same Builder do not reach a spec that
     * has already been built.
     */
    private UiWindowSpec(Builder builder) {
        this.presentation = builder.presentation;
        this.size = builder.size;
        this.overflow = builder.overflow;
        this.scrollbarPolicy = builder.scrollbarPolicy;
        this.pauseScreen = builder.pauseScreen;
        this.scrim = builder.scrim;
        this.scrimColor = builder.scrimColor;
        this.rootSurface = builder.rootSurface;
        this.escapeCloses = builder.escapeCloses;
        this.previousScreenBehavior = builder.previousScreenBehavior;
        this.anchor = builder.anchor;
        this.chrome = builder.chrome;
        this.anchorMargins = builder.anchorMargins;
        this.maximumHeight = builder.maximumHeight;
        this.maximumWidth = builder.maximumWidth;
        this.preferredWidth = builder.preferredWidth;
        this.maximumHeightFraction = builder.maximumHeightFraction;
        this.titleScale = builder.titleScale;
        this.titleBarColor = builder.titleBarColor;
    }

    /**
     * FLUID is supplied here, so this is the only factory with no size argument; everything not
     * set here keeps the Builder defaults, so escapeCloses is true and scrim is false.
     */
    public static Builder fullscreen() {
        return new Builder(UiWindowPresentation.FULLSCREEN, UiWindowSize.FLUID)
                .overflow(UiOverflow.AUTO_SCROLL)
                .chrome(UiWindowChrome.NONE);
    }

    /**
     * Only the presentation, size and title chrome differ from the Builder defaults, so overflow
     * stays CLIP.
     */
    public static Builder centered(UiWindowSize size) {
        return new Builder(UiWindowPresentation.CENTERED, requireExplicit(size))
                .chrome(UiWindowChrome.TITLE);
    }

    /**
     * The Builder default for escapeCloses is already true, so setting it again only makes the
     * dialog preset explicit.
     */
    public static Builder dialog(UiWindowSize size) {
        return new Builder(UiWindowPresentation.DIALOG, requireExplicit(size))
                .scrim(true)
                .escapeCloses(true)
                .chrome(UiWindowChrome.TITLE_CLOSE);
    }

    /**
     * The size is checked before the Builder exists, and the anchor is checked afterwards, when
     * anchor() throws NullPointerException on a null value.
     */
    public static Builder anchored(UiWindowAnchor anchor, UiWindowSize size) {
        return new Builder(UiWindowPresentation.ANCHORED, requireExplicit(size))
                .anchor(anchor)
                .chrome(UiWindowChrome.TITLE);
    }

    /**
     * Builds on anchored with a bottom-center anchor, then turns on auto scrolling and limits the
     * height fraction to 0.65. The pauseScreen(false) and scrim(false) calls match the values
     * anchored already leaves, so they only make the preset explicit.
     */
    public static Builder lowerThird(UiWindowSize size) {
        return anchored(UiWindowAnchor.BOTTOM_CENTER, size)
                .overflow(UiOverflow.AUTO_SCROLL)
                .maximumHeightFraction(0.65D)
                .pauseScreen(false)
                .scrim(false);
    }

    /**
     * A null size fails at once with a NullPointerException whose message is "size".
     */
    private static UiWindowSize requireExplicit(UiWindowSize size) {
        return Objects.requireNonNull(size, "size");
    }

    /**
     * The new Builder copies every field, but presentation and size have no setters there, so
     * changing either one means starting again from a factory.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public UiWindowPresentation presentation() { return presentation; }

    public UiWindowSize size() { return size; }

    public UiOverflow overflow() { return overflow; }

    public UiScrollbarPolicy scrollbarPolicy() { return scrollbarPolicy; }

    public boolean pauseScreen() { return pauseScreen; }

    public boolean scrim() { return scrim; }

    /**
     * The stored Integer is unboxed into the OptionalInt, so a missing value never turns into 0.
     */
    public OptionalInt scrimColor() {
        return scrimColor == null ? OptionalInt.empty() : OptionalInt.of(scrimColor);
    }

    public boolean rootSurface() { return rootSurface; }

    public boolean escapeCloses() { return escapeCloses; }

    public PreviousScreenBehavior previousScreenBehavior() { return previousScreenBehavior; }

    public UiWindowAnchor anchor() { return anchor; }

    public UiWindowChrome chrome() { return chrome; }

    public UiInsets anchorMargins() { return anchorMargins; }

    public OptionalInt maximumHeight() {
        return maximumHeight == null ? OptionalInt.empty() : OptionalInt.of(maximumHeight);
    }

    public OptionalInt maximumWidth() {
        return maximumWidth == null ? OptionalInt.empty() : OptionalInt.of(maximumWidth);
    }

    public OptionalInt preferredWidth() {
        return preferredWidth == null ? OptionalInt.empty() : OptionalInt.of(preferredWidth);
    }

    public double maximumHeightFraction() { return maximumHeightFraction; }

    public double titleScale() { return titleScale; }

    public OptionalInt titleBarColor() {
        return titleBarColor == null
                ? OptionalInt.empty()
                : OptionalInt.of(titleBarColor);
    }

    /**
     * Instances come only from the factories or from toBuilder, because both constructors are
     * private.
     */
    public static final class Builder {
        private final UiWindowPresentation presentation;
        private final UiWindowSize size;
        /**
         * These defaults apply unless a factory or caller replaces them: clipped overflow,
         * automatic scrollbars, a CENTER anchor, no chrome and no margins.
         */
        private UiOverflow overflow = UiOverflow.CLIP;
        private UiScrollbarPolicy scrollbarPolicy = UiScrollbarPolicy.AUTO;
        private boolean pauseScreen;
        private boolean scrim;
        /**
         * rootSurface and escapeCloses start as true, so a caller has to switch them off
         * explicitly.
         */
        private boolean rootSurface = true;
        private boolean escapeCloses = true;
        private Integer scrimColor;
        private PreviousScreenBehavior previousScreenBehavior = PreviousScreenBehavior.RETURN_TO_PREVIOUS;
        private UiWindowAnchor anchor = UiWindowAnchor.CENTER;
        private UiWindowChrome chrome = UiWindowChrome.NONE;
        private UiInsets anchorMargins = UiInsets.NONE;
        private Integer maximumHeight;
        private Integer maximumWidth;
        private Integer preferredWidth;
        private double maximumHeightFraction = 1.0D;
        private double titleScale = 1.0D;
        private Integer titleBarColor;

        /**
         * Only the two final fields are set here, so every other field keeps its declared default
         * until a setter changes it.
         */
        private Builder(UiWindowPresentation presentation, UiWindowSize size) {
            this.presentation = presentation;
            this.size = size;
        }

        private Builder(UiWindowSpec source) {
            this.presentation = source.presentation;
            this.size = source.size;
            this.overflow = source.overflow;
            this.scrollbarPolicy = source.scrollbarPolicy;
            this.pauseScreen = source.pauseScreen;
            this.scrim = source.scrim;
            this.scrimColor = source.scrimColor;
            this.rootSurface = source.rootSurface;
            this.escapeCloses = source.escapeCloses;
            this.previousScreenBehavior = source.previousScreenBehavior;
            this.anchor = source.anchor;
            this.chrome = source.chrome;
            this.anchorMargins = source.anchorMargins;
            this.maximumHeight = source.maximumHeight;
            this.maximumWidth = source.maximumWidth;
            this.preferredWidth = source.preferredWidth;
            this.maximumHeightFraction = source.maximumHeightFraction;
            this.titleScale = source.titleScale;
            this.titleBarColor = source.titleBarColor;
        }

        public Builder overflow(UiOverflow overflow) {
            this.overflow = Objects.requireNonNull(overflow, "overflow");
            return this;
        }

        public Builder scrollbarPolicy(UiScrollbarPolicy scrollbarPolicy) {
            this.scrollbarPolicy = Objects.requireNonNull(scrollbarPolicy, "scrollbarPolicy");
            return this;
        }

        public Builder pauseScreen(boolean pauseScreen) {
            this.pauseScreen = pauseScreen;
            return this;
        }

        public Builder scrim(boolean scrim) {
            this.scrim = scrim;
            return this;
        }

        /**
         * Setting a color also switches the scrim on, so call order matters. For example,
         * scrimColor(c).scrim(false) leaves scrim() false while scrimColor() still holds c, but
         * scrim(false).scrimColor(c) ends with the scrim on.
         */
        public Builder scrimColor(int scrimColor) {
            this.scrimColor = scrimColor;
            this.scrim = true;
            return this;
        }

        public Builder rootSurface(boolean rootSurface) {
            this.rootSurface = rootSurface;
            return this;
        }

        public Builder escapeCloses(boolean escapeCloses) {
            this.escapeCloses = escapeCloses;
            return this;
        }

        public Builder previousScreenBehavior(PreviousScreenBehavior behavior) {
            this.previousScreenBehavior = Objects.requireNonNull(behavior, "previousScreenBehavior");
            return this;
        }

        public Builder anchor(UiWindowAnchor anchor) {
            this.anchor = Objects.requireNonNull(anchor, "anchor");
            return this;
        }

        public Builder chrome(UiWindowChrome chrome) {
            this.chrome = Objects.requireNonNull(chrome, "chrome");
            return this;
        }

        public Builder anchorMargins(UiInsets margins) {
            this.anchorMargins = Objects.requireNonNull(margins, "anchorMargins");
            return this;
        }

        /**
         * Zero and negative values throw IllegalArgumentException, for example 0 throws while 1 is
         * accepted, and there is no upper bound.
         */
        public Builder maximumHeight(int maximumHeight) {
            if (maximumHeight < 1) {
                throw new IllegalArgumentException("Maximum height must be positive");
            }
            this.maximumHeight = maximumHeight;
            return this;
        }

        /**
         * Follows the same rule as maximumHeight, so any value below 1 throws.
         */
        public Builder maximumWidth(int maximumWidth) {
            if (maximumWidth < 1) {
                throw new IllegalArgumentException("Maximum width must be positive");
            }
            this.maximumWidth = maximumWidth;
            return this;
        }

        /**
         * Also needs a value of at least 1, and nothing here compares it with maximumWidth.
         */
        public Builder preferredWidth(int preferredWidth) {
            if (preferredWidth < 1) {
                throw new IllegalArgumentException("Preferred width must be positive");
            }
            this.preferredWidth = preferredWidth;
            return this;
        }

        /**
         * NaN, both infinities, zero, negative values and anything above 1 are rejected. For
         * example, 0.65 and 1.0 are accepted, while 0.0 and 1.2 both throw.
         */
        public Builder maximumHeightFraction(double maximumHeightFraction) {
            if (!Double.isFinite(maximumHeightFraction)
                    || maximumHeightFraction <= 0.0D
                    || maximumHeightFraction > 1.0D) {
                throw new IllegalArgumentException("Maximum height fraction must be in (0, 1]");
            }
            this.maximumHeightFraction = maximumHeightFraction;
            return this;
        }

        /**
         * Any finite value above zero is accepted with no upper limit, so 2.5 passes, while 0 and
         * NaN throw.
         */
        public Builder titleScale(double titleScale) {
            if (!Double.isFinite(titleScale) || titleScale <= 0.0D) {
                throw new IllegalArgumentException("Title scale must be finite and positive");
            }
            this.titleScale = titleScale;
            return this;
        }

        /**
         * Any int is stored as given with no range check, and unlike scrimColor it changes no
         * other field.
         */
        public Builder titleBarColor(int titleBarColor) {
            this.titleBarColor = titleBarColor;
            return this;
        }

        /**
         * No checks across fields happen here. For example, a fullscreen spec can carry a
         * non-default anchor, or a preferredWidth larger than its maximumWidth.
         */
        public UiWindowSpec build() {
            return new UiWindowSpec(this);
        }
    }
}
