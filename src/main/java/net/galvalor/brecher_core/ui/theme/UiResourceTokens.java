/*
 * Bundles optional panel and control sprites with named surface and icon resources. Surface names
 * are limited to a fixed whitelist, while icon names are free-form. Both maps are stored as
 * unmodifiable copies with no blank keys, and lookups return empty Optionals for absent entries.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Optional resource surfaces and icons for a theme. */
public record UiResourceTokens(
    ResourceLocation panelSurface,
    ResourceLocation controlSurface,
    Map<String, ResourceLocation> surfaces,
    Map<String, ResourceLocation> icons) {
  /**
   * The only surface names the constructor accepts; any other key fails construction.
   */
  private static final Set<String> SUPPORTED_SURFACES =
      Set.of(
          "button.normal",
          "button.hovered",
          "button.pressed",
          "button.disabled",
          "field.normal",
          "field.hovered",
          "field.disabled");

  /**
   * No sprites and no named resources; the theme builder starts from this value.
   */
  public static final UiResourceTokens NONE = new UiResourceTokens(null, null, Map.of(), Map.of());

  public UiResourceTokens(
      ResourceLocation panelSurface,
      ResourceLocation controlSurface,
      Map<String, ResourceLocation> icons) {
    this(panelSurface, controlSurface, Map.of(), icons);
  }

  public UiResourceTokens {
    // Copying rejects null keys and values and detaches the record from later changes to the
    // caller's maps.
    surfaces = Map.copyOf(Objects.requireNonNull(surfaces, "surfaces"));
    icons = Map.copyOf(Objects.requireNonNull(icons, "icons"));
    if (surfaces.keySet().stream().anyMatch(String::isBlank)
        || icons.keySet().stream().anyMatch(String::isBlank)) {
      throw new IllegalArgumentException("Resource token names cannot be blank");
    }
    if (!SUPPORTED_SURFACES.containsAll(surfaces.keySet())) {
      // Keeps only the names outside the whitelist so the message lists exactly those, for example
      // a lone button.focused key.
      var unknown = new LinkedHashSet<>(surfaces.keySet());
      unknown.removeAll(SUPPORTED_SURFACES);
      throw new IllegalArgumentException("Unsupported surface tokens: " + unknown);
    }
  }

  public Optional<ResourceLocation> panelSurfaceSprite() {
    return Optional.ofNullable(panelSurface);
  }

  public Optional<ResourceLocation> controlSurfaceSprite() {
    return Optional.ofNullable(controlSurface);
  }

  public Optional<ResourceLocation> icon(String name) {
    return Optional.ofNullable(icons.get(name));
  }

  public Optional<ResourceLocation> surface(String name) {
    return Optional.ofNullable(surfaces.get(name));
  }
}
