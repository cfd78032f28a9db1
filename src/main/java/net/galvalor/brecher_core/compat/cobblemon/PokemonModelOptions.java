/*
 * Immutable settings for how an animated Pokemon model is posed, scaled, animated and labelled.
 * Construction rejects non-finite numbers, a scale that is not positive and a negative speed.
 */
package net.galvalor.brecher_core.compat.cobblemon;

public record PokemonModelOptions(
    float rotationDegrees,
    float pitchDegrees,
    float scale,
    boolean nameplate,
    boolean shinyIndicator,
    boolean genderIndicator,
    float animationSpeed,
    float verticalOffset) {
  /**
   * Built with the seven-argument constructor, so its vertical offset is 0.
   */
  public static final PokemonModelOptions DEFAULT =
      new PokemonModelOptions(-30F, 8F, 42F, true, true, true, 0.35F);

  public PokemonModelOptions(
      float rotationDegrees,
      float pitchDegrees,
      float scale,
      boolean nameplate,
      boolean shinyIndicator,
      boolean genderIndicator,
      float animationSpeed) {
    // Delegates with a vertical offset of 0.
    this(
        rotationDegrees,
        pitchDegrees,
        scale,
        nameplate,
        shinyIndicator,
        genderIndicator,
        animationSpeed,
        0F);
  }

  /**
   * NaN and infinities fail the isFinite checks. A speed of 0 is allowed, but a scale of 0 is not.
   */
  public PokemonModelOptions {
    if (!Float.isFinite(rotationDegrees)
        || !Float.isFinite(pitchDegrees)
        || !Float.isFinite(scale)
        || scale <= 0F
        || !Float.isFinite(animationSpeed)
        || animationSpeed < 0F
        || !Float.isFinite(verticalOffset)) {
      throw new IllegalArgumentException(
          "Pokemon model options must be finite; scale positive and speed non-negative");
    }
  }
}
