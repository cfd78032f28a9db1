/*
 * Holds spacing steps, paddings and control dimensions, and every constructor delegates to the
 * canonical one, so validation always runs. Spacing must start at zero or more and never decrease
 * from XS to XL. Dense, compact and standard heights must ascend from at least one. The shorter
 * constructors derive the dense and compact heights, and one also derives the XL step, while
 * controlHeight and spacing map enum tokens to these fields.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.Objects;

import net.galvalor.brecher_core.ui.UiControlSize;
import net.galvalor.brecher_core.ui.UiInsets;
import net.galvalor.brecher_core.ui.UiSpacing;

/** Dimensional tokens shared by UI composition and controls. */
public record UiMetrics(
    int spacingXs,
    int spacingSm,
    int spacingMd,
    int spacingLg,
    int spacingXl,
    UiInsets screenPadding,
    UiInsets cardPadding,
    int denseControlHeight,
    int compactControlHeight,
    int controlHeight,
    int cornerRadius,
    int borderWidth,
    int shadowSize,
    int progressHeight) {
  public UiMetrics {
    Objects.requireNonNull(screenPadding, "screenPadding");
    Objects.requireNonNull(cardPadding, "cardPadding");
    if (spacingXs < 0
        || spacingSm < spacingXs
        || spacingMd < spacingSm
        || spacingLg < spacingMd
        || spacingXl < spacingLg) {
      throw new IllegalArgumentException("Theme spacing must be non-negative and ascending");
    }
    // Equal heights are allowed, so a theme can use a single height for all three sizes.
    if (denseControlHeight < 1
        || denseControlHeight > compactControlHeight
        || compactControlHeight > controlHeight
        || progressHeight < 1
        || cornerRadius < 0
        || borderWidth < 0
        || shadowSize < 0) {
      throw new IllegalArgumentException("Invalid theme metrics");
    }
  }

  /** Derives the dense and compact heights from the standard control height. */
  public UiMetrics(
      int spacingXs,
      int spacingSm,
      int spacingMd,
      int spacingLg,
      int spacingXl,
      UiInsets screenPadding,
      UiInsets cardPadding,
      int controlHeight,
      int cornerRadius,
      int borderWidth,
      int shadowSize,
      int progressHeight) {
    // Dense is capped at 16 and compact at 18. A controlHeight of 20 gives 16, 18, 20, while 14
    // gives 14, 14, 14. A controlHeight of 0 gives a dense height of 0 and is rejected.
    this(
        spacingXs,
        spacingSm,
        spacingMd,
        spacingLg,
        spacingXl,
        screenPadding,
        cardPadding,
        Math.min(16, controlHeight),
        Math.min(18, controlHeight),
        controlHeight,
        cornerRadius,
        borderWidth,
        shadowSize,
        progressHeight);
  }

  public UiMetrics(
      int spacingXs,
      int spacingSm,
      int spacingMd,
      int spacingLg,
      UiInsets screenPadding,
      UiInsets cardPadding,
      int controlHeight,
      int cornerRadius,
      int borderWidth,
      int shadowSize,
      int progressHeight) {
    // XL is twice LG, so LG 12 yields XL 24. An LG above half of Integer.MAX_VALUE overflows to a
    // negative XL and fails the ascending-spacing check.
    this(
        spacingXs,
        spacingSm,
        spacingMd,
        spacingLg,
        spacingLg * 2,
        screenPadding,
        cardPadding,
        Math.min(16, controlHeight),
        Math.min(18, controlHeight),
        controlHeight,
        cornerRadius,
        borderWidth,
        shadowSize,
        progressHeight);
  }

  public int controlHeight(UiControlSize size) {
    return switch (Objects.requireNonNull(size, "size")) {
      case DENSE -> denseControlHeight;
      case COMPACT -> compactControlHeight;
      case STANDARD -> controlHeight;
    };
  }

  public UiMetrics withCornerRadius(int value) {
    // Returns this when the radius is unchanged. Otherwise the copy passes through validation, so
    // a negative radius throws.
    return value == cornerRadius
        ? this
        : new UiMetrics(
            spacingXs,
            spacingSm,
            spacingMd,
            spacingLg,
            spacingXl,
            screenPadding,
            cardPadding,
            denseControlHeight,
            compactControlHeight,
            controlHeight,
            value,
            borderWidth,
            shadowSize,
            progressHeight);
  }

  public int spacing(UiSpacing spacing) {
    return switch (spacing) {
      case XS -> spacingXs;
      case SM -> spacingSm;
      case MD -> spacingMd;
      case LG -> spacingLg;
      case XL -> spacingXl;
    };
  }
}
