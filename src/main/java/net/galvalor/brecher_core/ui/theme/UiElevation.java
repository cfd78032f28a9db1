package net.galvalor.brecher_core.ui.theme;

/** Semantic elevation for cast shadows under elevated UI surfaces. */
public enum UiElevation {
  /**
   * SHADOWED is the builder default; withElevation switches an existing theme between the two.
   */
  SHADOWED,
  FLAT
}
