/*
 * Pairs a non-blank display label with a non-null theme and takes its id from that theme.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.Objects;

/** Theme preset with a human-readable label. */
public record UiThemePreset(String label, UiTheme theme) {
  public UiThemePreset {
    if (Objects.requireNonNull(label, "label").isBlank()) {
      throw new IllegalArgumentException("Theme preset label cannot be blank");
    }
    Objects.requireNonNull(theme, "theme");
  }

  public String id() {
    return theme.id();
  }
}
