/*
 * Holds a fallback set of state tokens plus per-kind overrides. get returns the override for a
 * kind, or the fallback when there is none. Overrides are stored as an unmodifiable copy, so null
 * keys or values are rejected.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Component-specific token sets with a shared default for themes that do not need divergence. */
public record UiComponentTokens(
    UiStateTokens fallback, Map<UiComponentKind, UiStateTokens> overrides) {
  public UiComponentTokens {
    Objects.requireNonNull(fallback, "fallback");
    overrides = Map.copyOf(Objects.requireNonNull(overrides, "overrides"));
  }

  public UiStateTokens get(UiComponentKind kind) {
    return overrides.getOrDefault(Objects.requireNonNull(kind, "kind"), fallback);
  }

  UiComponentTokens with(UiComponentKind kind, UiStateTokens tokens) {
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(tokens, "tokens");
    // Returns this unchanged when the kind already maps to equal tokens, which avoids rebuilding
    // the map.
    if (tokens.equals(overrides.get(kind))) {
      return this;
    }
    var expanded = new EnumMap<UiComponentKind, UiStateTokens>(UiComponentKind.class);
    expanded.putAll(overrides);
    expanded.put(kind, tokens);
    return new UiComponentTokens(fallback, expanded);
  }

  public static UiComponentTokens shared(UiStateTokens tokens) {
    return new UiComponentTokens(tokens, Map.of());
  }
}
