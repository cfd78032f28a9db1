/*
 * Holds an immutable set of visual tokens, built through a Builder that requires palette, metrics
 * and component styles. When typography, control state tokens or per-component tokens are absent,
 * the Builder fills them in from those. derive turns a theme back into a Builder for making
 * variants, as withElevation does. Accessors expose the tokens, map tones to palette colors, and
 * decide whether text of a given color gets a shadow by comparing its weighted brightness with a
 * threshold.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.Objects;

import net.galvalor.brecher_core.ui.UiSpacing;
import net.galvalor.brecher_core.ui.UiTone;

/** Immutable visual tokens for UI rendering. */
public final class UiTheme {
  private final String id;
  private final UiPalette palette;
  private final UiMetrics metrics;
  private final UiComponentStyles components;
  private final UiTypography typography;
  private final UiStateTokens controls;
  private final UiComponentTokens componentTokens;
  /**
   * True when the component tokens came with their own SELECT_POPUP entry. Otherwise build
   * generates that entry from the card and control colors.
   */
  private final boolean selectPopupExplicit;
  private final UiResourceTokens resources;
  private final UiElevation elevation;
  private final int textShadowLuminanceThreshold;

  private UiTheme(Builder builder) {
    id = builder.id;
    palette = builder.palette;
    metrics = builder.metrics;
    components = builder.components;
    typography = builder.typography;
    controls = builder.controls;
    componentTokens = builder.componentTokens;
    selectPopupExplicit = builder.selectPopupExplicit;
    resources = builder.resources;
    elevation = builder.elevation;
    textShadowLuminanceThreshold = builder.textShadowLuminanceThreshold;
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  public Builder derive(String derivedId) {
    var builder =
        new Builder(derivedId)
            .palette(palette)
            .metrics(metrics)
            .components(components)
            .typography(typography)
            .controls(controls)
            .componentTokens(componentTokens)
            .resources(resources)
            .elevation(elevation)
            .textShadowLuminanceThreshold(textShadowLuminanceThreshold);
    // The componentTokens setter above sees the SELECT_POPUP entry that build added and would mark
    // it explicit. Restoring the flag lets the derived build regenerate the popup tokens from its
    // own palette and styles.
    builder.selectPopupExplicit = selectPopupExplicit;
    return builder;
  }

  public UiTheme withElevation(UiElevation value) {
    Objects.requireNonNull(value, "elevation");
    // Returns this when the elevation already matches. Otherwise the copy keeps the same id and
    // every other token.
    return elevation == value ? this : derive(id).elevation(value).build();
  }

  public String id() {
    return id;
  }

  public UiPalette palette() {
    return palette;
  }

  public UiMetrics metrics() {
    return metrics;
  }

  public UiComponentStyles components() {
    return components;
  }

  public UiTypography typography() {
    return typography;
  }

  public UiStateTokens controls() {
    return controls;
  }

  public UiStateTokens component(UiComponentKind kind) {
    return componentTokens.get(kind);
  }

  public UiComponentTokens componentTokens() {
    return componentTokens;
  }

  public UiResourceTokens resources() {
    return resources;
  }

  public UiElevation elevation() {
    return elevation;
  }

  public int textShadowLuminanceThreshold() {
    return textShadowLuminanceThreshold;
  }

  public boolean drawsTextShadow(int color) {
    // The shifts and masks discard alpha and leave each channel in 0 to 255.
    int red = color >> 16 & 0xFF;
    int green = color >> 8 & 0xFF;
    int blue = color & 0xFF;
    // The weights sum to 1000, so the score ranges from 0 to 255000. White scores 255000 and gets
    // a shadow under the default threshold of 145000, while 0x808080 scores 128000 and does not.
    return red * 299 + green * 587 + blue * 114 >= textShadowLuminanceThreshold;
  }

  public int spacing(UiSpacing token) {
    return metrics.spacing(token);
  }

  public int color(UiTone tone) {
    return switch (Objects.requireNonNull(tone, "tone")) {
      case DEFAULT -> palette.primaryText();
      case MUTED -> palette.secondaryText();
      case ACCENT -> palette.accent();
      case SUCCESS -> palette.success();
      case INFORMATION -> palette.information();
      case WARNING -> palette.warning();
      case DANGER -> palette.danger();
      case DISABLED -> palette.disabled();
    };
  }

  /**
   * The id is fixed at creation and must be non-blank, while resources, elevation and threshold
   * start with defaults.
   */
  public static final class Builder {
    private final String id;
    private UiPalette palette;
    private UiMetrics metrics;
    private UiComponentStyles components;
    private UiTypography typography;
    private UiStateTokens controls;
    private UiComponentTokens componentTokens;
    private boolean selectPopupExplicit;
    private UiResourceTokens resources = UiResourceTokens.NONE;
    private UiElevation elevation = UiElevation.SHADOWED;
    private int textShadowLuminanceThreshold = 145_000;

    private Builder(String id) {
      this.id = Objects.requireNonNull(id, "id");
      if (id.isBlank()) {
        throw new IllegalArgumentException("Theme id cannot be blank");
      }
    }

    public Builder palette(UiPalette value) {
      palette = Objects.requireNonNull(value, "palette");
      return this;
    }

    public Builder metrics(UiMetrics value) {
      metrics = Objects.requireNonNull(value, "metrics");
      return this;
    }

    public Builder components(UiComponentStyles value) {
      components = Objects.requireNonNull(value, "components");
      return this;
    }

    public Builder typography(UiTypography value) {
      typography = Objects.requireNonNull(value, "typography");
      return this;
    }

    public Builder controls(UiStateTokens value) {
      controls = Objects.requireNonNull(value, "controls");
      return this;
    }

    public Builder componentTokens(UiComponentTokens value) {
      componentTokens = Objects.requireNonNull(value, "componentTokens");
      // Records whether the caller supplied popup tokens, which stops build from generating its
      // own.
      selectPopupExplicit = value.overrides().containsKey(UiComponentKind.SELECT_POPUP);
      return this;
    }

    public Builder resources(UiResourceTokens value) {
      resources = Objects.requireNonNull(value, "resources");
      return this;
    }

    public Builder elevation(UiElevation value) {
      elevation = Objects.requireNonNull(value, "elevation");
      return this;
    }

    public Builder textShadowLuminanceThreshold(int value) {
      // The upper bound equals the largest score drawsTextShadow can compute: 255 times the weight
      // total of 1000.
      if (value < 0 || value > 255 * 1_000) {
        throw new IllegalArgumentException(
            "Text shadow luminance threshold must be between 0 and 255000");
      }
      textShadowLuminanceThreshold = value;
      return this;
    }

    public UiTheme build() {
      if (palette == null || metrics == null || components == null) {
        throw new IllegalStateException("Theme requires palette, metrics, and component styles");
      }
      // These defaults are written into the builder's fields, so a later build on the same builder
      // reuses them instead of deriving them again from a changed palette.
      if (typography == null) {
        typography =
            new UiTypography(9, 12, palette.primaryText(), palette.primaryText());
      }
      if (controls == null) {
        // The default control states reuse the component control colors, the palette's disabled
        // color, and the accent as the focused border.
        controls =
            new UiStateTokens(
                components.controlSurface(),
                components.controlHover(),
                components.controlPressed(),
                palette.disabled(),
                palette.accent());
      }
      if (componentTokens == null) {
        // Without explicit tokens, every kind shares the control states.
        componentTokens = UiComponentTokens.shared(controls);
      }
      if (!selectPopupExplicit) {
        // Adds a popup override built from the card surface and border; with keeps the existing
        // map when an equal entry is already present.
        componentTokens =
            componentTokens.with(
                UiComponentKind.SELECT_POPUP,
                new UiStateTokens(
                    components.cardSurface(),
                    components.controlSurface(),
                    components.controlPressed(),
                    palette.disabled(),
                    components.cardBorder()));
      }
      return new UiTheme(this);
    }
  }
}
