/*
 * Immutable settings for one HUD overlay: key, anchor, tree supplier, plus margins, visibility,
 * theme, priority, lane spacing, render phase and visibility policy. It is built through Builder,
 * which null-checks each reference and provides defaults.
 */
package net.galvalor.brecher_core.ui.hud;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.galvalor.brecher_core.ui.theme.UiThemes;

public final class HudOverlaySpec {
	private final UiKey key;
	private final HudAnchor anchor;
	private final UiInsets margins;
	/**
	 * Called on every frame and ANDed with visibilityPolicy; if it throws, the overlay is skipped
	 * for that frame.
	 */
	private final BooleanSupplier visibility;
	private final UiTheme theme;
        /**
         * Called at registration and on each refresh(), not on every frame.
         */
        private final Supplier<UiNode> treeBuilder;
        /**
         * Higher values are placed first and claim space before lower ones; any int is accepted.
         */
        private final int priority;
        /**
         * Gap kept between this overlay and the rect it was pushed away from.
         */
        private final int laneSpacing;
        private final HudRenderPhase renderPhase;
        private final HudVisibilityPolicy visibilityPolicy;

	private HudOverlaySpec(Builder builder) {
		this.key = builder.key;
		this.anchor = builder.anchor;
		this.margins = builder.margins;
		this.visibility = builder.visibility;
		this.theme = builder.theme;
                this.treeBuilder = builder.treeBuilder;
                this.priority = builder.priority;
                this.laneSpacing = builder.laneSpacing;
                this.renderPhase = builder.renderPhase;
                this.visibilityPolicy = builder.visibilityPolicy;
        }

	public static Builder builder(UiKey key, HudAnchor anchor, Supplier<UiNode> treeBuilder) {
		return new Builder(key, anchor, treeBuilder);
	}

	/**
	 * Shortcut for a spec with every builder default.
	 */
	public static HudOverlaySpec of(UiKey key, HudAnchor anchor, Supplier<UiNode> treeBuilder) {
		return builder(key, anchor, treeBuilder).build();
	}

	public UiKey key() { return key; }
	public HudAnchor anchor() { return anchor; }
	public UiInsets margins() { return margins; }
	public BooleanSupplier visibility() { return visibility; }
	public UiTheme theme() { return theme; }
        public Supplier<UiNode> treeBuilder() { return treeBuilder; }
        public int priority() { return priority; }
        public int laneSpacing() { return laneSpacing; }
        public HudRenderPhase renderPhase() { return renderPhase; }
        public HudVisibilityPolicy visibilityPolicy() { return visibilityPolicy; }

	public static final class Builder {
		private final UiKey key;
		private final HudAnchor anchor;
		private final Supplier<UiNode> treeBuilder;
		/**
		 * Defaults are no margins, always visible, the RIFT_DARK theme, priority 0, spacing 4, the
		 * WORLD phase and the WORLD_ONLY policy.
		 */
		private UiInsets margins = UiInsets.NONE;
		private BooleanSupplier visibility = () -> true;
		private UiTheme theme = UiThemes.RIFT_DARK;
                private int priority;
                private int laneSpacing = 4;
                private HudRenderPhase renderPhase = HudRenderPhase.WORLD;
                private HudVisibilityPolicy visibilityPolicy = HudVisibilityPolicy.WORLD_ONLY;

		private Builder(UiKey key, HudAnchor anchor, Supplier<UiNode> treeBuilder) {
			this.key = java.util.Objects.requireNonNull(key, "key");
			this.anchor = java.util.Objects.requireNonNull(anchor, "anchor");
			this.treeBuilder = java.util.Objects.requireNonNull(treeBuilder, "treeBuilder");
		}

		public Builder margins(UiInsets value) {
			this.margins = java.util.Objects.requireNonNull(value, "margins");
			return this;
		}

		public Builder visibility(BooleanSupplier value) {
			this.visibility = java.util.Objects.requireNonNull(value, "visibility");
			return this;
		}

		public Builder theme(UiTheme value) {
			this.theme = java.util.Objects.requireNonNull(value, "theme");
			return this;
		}

                public Builder priority(int value) {
                        this.priority = value;
                        return this;
                }

                public Builder renderPhase(HudRenderPhase value) {
                        this.renderPhase = java.util.Objects.requireNonNull(value, "renderPhase");
                        return this;
                }

                public Builder visibilityPolicy(HudVisibilityPolicy value) {
                        this.visibilityPolicy = java.util.Objects.requireNonNull(value, "visibilityPolicy");
                        return this;
                }

                public Builder laneSpacing(int value) {
                        // Zero is allowed and lets stacked overlays touch, because touching edges
                        // do not count as a collision.
                        if (value < 0) throw new IllegalArgumentException("Lane spacing cannot be negative");
                        this.laneSpacing = value;
                        return this;
                }

                /**
                 * The spec copies the current values, so later changes to the builder do not alter
                 * specs already built.
                 */
                public HudOverlaySpec build() {
                        return new HudOverlaySpec(this);
                }
        }
}
