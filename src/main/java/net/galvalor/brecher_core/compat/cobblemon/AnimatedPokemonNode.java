/*
 * Draws an animated Cobblemon model inside a custom UI widget's bounds, with an optional nameplate
 * underneath. Per-frame animation state lives in a store keyed by the widget key and the Pokemon's
 * identity. The same FloatingState is therefore reused across frames until the shown Pokemon
 * changes or the widget closes. render centers the model horizontally, draws and flushes it inside
 * a pushed pose, then draws the nameplate text. onRefresh takes the presentation and options of a
 * replacement node but keeps the store, so animation carries on across UI rebuilds.
 */
package net.galvalor.brecher_core.compat.cobblemon;

import com.cobblemon.mod.common.client.gui.PokemonGuiUtilsKt;
import com.cobblemon.mod.common.client.gui.ProfileTransformType;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.custom.AnimationStateStore;
import net.galvalor.brecher_core.ui.custom.CustomUiContext;
import net.galvalor.brecher_core.ui.custom.CustomUiWidget;
import net.galvalor.brecher_core.ui.layout.UiRect;

import org.joml.Quaternionf;

final class AnimatedPokemonNode implements CustomUiWidget {
  private PokemonPresentation presentation;
  private PokemonModelOptions options;
  /**
   * Holds one FloatingState per widget key and Pokemon identity; it survives refreshes and is
   * emptied on close.
   */
  private final AnimationStateStore<FloatingState> animationStates = new AnimationStateStore<>();
  /**
   * Stays null until attach or the first render; while it is null, onRefresh cannot remove stale
   * state.
   */
  private UiKey nodeKey;

  AnimatedPokemonNode(PokemonPresentation presentation, PokemonModelOptions options) {
    this.presentation = presentation;
    this.options = options;
  }

  @Override
  public void onAttach(CustomUiContext context) { nodeKey = context.key(); }

  @Override
  public void onRefresh(CustomUiWidget replacement) {
    // The cast assumes the replacement is the same widget type; any other type throws
    // ClassCastException here.
    AnimatedPokemonNode next = (AnimatedPokemonNode) replacement;
    // Only a change of identity drops the old state, so the same Pokemon with new options keeps
    // animating without restarting.
    if (nodeKey != null && !presentation.identity().equals(next.presentation.identity())) {
      animationStates.remove(nodeKey, presentation.identity());
    }
    presentation = next.presentation; options = next.options;
  }

  @Override
  public void render(CustomUiContext context) {
    // Other graphics back ends get nothing drawn.
    if (!(context.graphics().nativeGraphics() instanceof GuiGraphics graphics)) return;
    // Re-read every frame so the store lookup follows the current context key.
    nodeKey = context.key();
    FloatingState animationState =
        animationStates.getOrCreate(nodeKey, presentation.identity(), FloatingState::new);
    // Scaling the partial tick sets the animation pace: speed 0.35 with a partial tick of 1.0
    // passes 0.35, and speed 0 always passes 0.
    float partial = context.partialTick() * options.animationSpeed();
    Quaternionf rotation =
        new Quaternionf().rotationXYZ(
            (float) Math.toRadians(options.pitchDegrees()),
            (float) Math.toRadians(options.rotationDegrees()),
            0.0F);
    // Reserves 15 pixels at the bottom for the nameplate when it is shown.
    int nameplateSpace = options.nameplate() ? 15 : 0;
    int centerX = context.bounds().x() + context.bounds().width() / 2;
    int baseY =
        modelOriginY(context.bounds(), nameplateSpace) + Math.round(options.verticalOffset());
    // The pop sits in finally, so an exception while drawing still leaves the pose stack balanced.
    graphics.pose().pushPose();
    try {
      graphics.pose().translate(centerX, baseY, 0.0F);
      drawBufferedModel(
          () ->
              PokemonGuiUtilsKt.drawProfilePokemon(
                  presentation.renderable(),
                  graphics.pose(),
                  rotation,
                  PoseType.PROFILE,
                  animationState,
                  partial,
                  options.scale(),
                  ProfileTransformType.PROFILE,
                  false,
                  1.0F,
                  1.0F,
                  1.0F,
                  1.0F,
                  0.0F,
                  0.0F,
                  13),
          graphics::flush);
    } finally {
      graphics.pose().popPose();
    }
    if (options.nameplate()) {
      // The nameplate starts 11 pixels above the bottom of the bounds, inside the reserved 15.
      drawNameplate(graphics, centerX, context.bounds().bottom() - 11);
    }
  }

  @Override
  public Component narration() { return presentation.displayName(); }

  @Override
  public void onClose() { animationStates.clear(); }

  private void drawNameplate(GuiGraphics graphics, int centerX, int y) {
    Font font = Minecraft.getInstance().font;
    String name = presentation.displayName().getString();
    String gender = "";
    // Genderless Pokemon get no symbol even when the indicator is on.
    if (options.genderIndicator()) {
      if (presentation.sex() == PokemonPresentation.Sex.MALE) gender = "♂ ";
      else if (presentation.sex() == PokemonPresentation.Sex.FEMALE) gender = "♀ ";
    }
    String shiny = options.shinyIndicator() && presentation.shiny() ? " ★" : "";
    String full = gender + name + shiny;
    // The full string is measured once to center the text and size the background; each segment is
    // then drawn at an x advanced by the widths of the segments before it.
    int x = centerX - font.width(full) / 2;
    // The translucent backing is padded 4 pixels on each side and 2 pixels above and below the
    // text.
    graphics.fill(x - 4, y - 2, x + font.width(full) + 4, y + font.lineHeight + 2, 0xB0000000);
    if (!gender.isEmpty()) {
      int color = presentation.sex() == PokemonPresentation.Sex.MALE ? 0xFF6BA3E5 : 0xFFFF6B9D;
      graphics.drawString(font, gender, x, y, color, false);
      x += font.width(gender);
    }
    graphics.drawString(font, name, x, y, 0xFFFFFFFF, false);
    x += font.width(name);
    // Only the star is drawn with a shadow.
    if (!shiny.isEmpty()) graphics.drawString(font, shiny, x, y, 0xFFFFD55A, true);
  }

  AnimationStateStore<FloatingState> animationStatesForTests() { return animationStates; }
  PokemonModelOptions optionsForTests() { return options; }


  /** Places the model origin a small margin below the top of the area left above the nameplate. */
  static int modelOriginY(UiRect bounds, int nameplateSpace) {
    // Worked cases: height 150 with 15 reserved gives 135, and 135/12 = 11 is clamped to 6; height
    // 44 with nothing reserved gives 3; height 20 gives 1, which is raised to 2.
    int modelHeight = Math.max(0, bounds.height() - Math.max(0, nameplateSpace));
    return bounds.y() + Math.min(6, Math.max(2, modelHeight / 12));
  }

  /** Runs the model drawing and flushes it before the nameplate is drawn. */
  static void drawBufferedModel(Runnable draw, Runnable flush) { draw.run(); flush.run(); }
}
