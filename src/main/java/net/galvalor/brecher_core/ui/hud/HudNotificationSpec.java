/*
 * Holds the settings for one HUD notification: its key, a supplier that builds its UI tree, how
 * long it lasts, priority, screen lane, margins, theme, render phase and visibility policy.
 * Instances come only from the nested Builder, which starts from defaults, lets each setting be
 * overridden, and copies its current values into an immutable spec on build(). The tree supplier
 * is stored, not called, so the tree is produced later by whatever consumes the spec.
 */
package net.galvalor.brecher_core.ui.hud;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

/** One dynamic UiTree HUD notification. */
public final class HudNotificationSpec {
    private final UiKey key;
    private final Supplier<UiNode> treeBuilder;
    private final Duration duration;
    private final int priority;
    private final HudAnchor lane;
    private final UiInsets margins;
    private final UiTheme theme;
    private final HudRenderPhase renderPhase;
    private final HudVisibilityPolicy visibilityPolicy;

    /**
     * Fields are copied once, so changing the builder after build() does not alter specs already
     * made.
     */
    private HudNotificationSpec(Builder builder) {
        this.key = builder.key;
        this.treeBuilder = builder.treeBuilder;
        this.duration = builder.duration;
        this.priority = builder.priority;
        this.lane = builder.lane;
        this.margins = builder.margins;
        this.theme = builder.theme;
        this.renderPhase = builder.renderPhase;
        this.visibilityPolicy = builder.visibilityPolicy;
    }

    /** Starts a builder for a notification with the given key and tree supplier. */
    public static Builder builder(UiKey key, Supplier<UiNode> treeBuilder) { return new Builder(key, treeBuilder); }
    public UiKey key() { return key; }
    public Supplier<UiNode> treeBuilder() { return treeBuilder; }
    public Duration duration() { return duration; }
    public int priority() { return priority; }
    public HudAnchor lane() { return lane; }
    public UiInsets margins() { return margins; }
    public UiTheme theme() { return theme; }
    public HudRenderPhase renderPhase() { return renderPhase; }
    public HudVisibilityPolicy visibilityPolicy() { return visibilityPolicy; }

    public static final class Builder {
        private final UiKey key;
        private final Supplier<UiNode> treeBuilder;
        /**
         * Defaults: four seconds, top-right lane, 12 on every side, the RIFT_DARK theme, WORLD
         * phase and WORLD_ONLY visibility.
         */
        private Duration duration = Duration.ofSeconds(4);
        /**
         * Left at zero unless set; the setter accepts any int, negatives included, with no range
         * check.
         */
        private int priority;
        private HudAnchor lane = HudAnchor.TOP_RIGHT;
        private UiInsets margins = UiInsets.all(12);
        private UiTheme theme = UiThemes.RIFT_DARK;
        private HudRenderPhase renderPhase = HudRenderPhase.WORLD;
        private HudVisibilityPolicy visibilityPolicy = HudVisibilityPolicy.WORLD_ONLY;

        /**
         * Key and supplier are the only required inputs and are null-checked here, before any
         * setter runs.
         */
        private Builder(UiKey key, Supplier<UiNode> treeBuilder) {
            this.key = Objects.requireNonNull(key, "key");
            this.treeBuilder = Objects.requireNonNull(treeBuilder, "treeBuilder");
        }

        public Builder duration(Duration duration) {
            Objects.requireNonNull(duration, "duration");
            // Duration.ZERO or Duration.ofMillis(-1) throw, while Duration.ofMillis(1) is kept; a
            // rejected call leaves the earlier value in place.
            if (duration.isZero() || duration.isNegative()) {
                throw new IllegalArgumentException("Notification duration must be positive");
            }
            this.duration = duration;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;

            return this;
        }

        public Builder lane(HudAnchor lane) {
            // The setters that take objects all null-check, so no field of a built spec is ever
            // null.
            this.lane = Objects.requireNonNull(lane, "lane");

            return this;
        }

        public Builder margins(UiInsets margins) {
            this.margins = Objects.requireNonNull(margins, "margins");

            return this;
        }

        public Builder theme(UiTheme theme) {
            this.theme = Objects.requireNonNull(theme, "theme");

            return this;
        }

        public Builder renderPhase(HudRenderPhase renderPhase) {
            this.renderPhase = Objects.requireNonNull(renderPhase, "renderPhase");

            return this;
        }

        public Builder visibilityPolicy(HudVisibilityPolicy visibilityPolicy) {
            this.visibilityPolicy = Objects.requireNonNull(visibilityPolicy, "visibilityPolicy");

            return this;
        }

        /**
         * Can be called more than once; each spec is independent but shares the same key and
         * supplier objects.
         */
        public HudNotificationSpec build() { return new HudNotificationSpec(this); }
    }
}
