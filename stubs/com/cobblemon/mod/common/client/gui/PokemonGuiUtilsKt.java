// Stand-in for Cobblemon's PokemonGuiUtilsKt (Kotlin file class): drawProfilePokemon draws no model;
// it advances the animation state and records the call.
package com.cobblemon.mod.common.client.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.entity.PoseType;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Quaternionf;

public final class PokemonGuiUtilsKt {
    private PokemonGuiUtilsKt() {}

    public static void drawProfilePokemon(
            RenderablePokemon renderablePokemon,
            PoseStack poseStack,
            Quaternionf rotation,
            PoseType poseType,
            FloatingState state,
            float partialTicks,
            float scale,
            ProfileTransformType transformType,
            boolean applyBaseScale,
            float r,
            float g,
            float b,
            float a,
            float headYaw,
            float headPitch,
            int light) {
        state.updatePartialTicks(partialTicks);
        // Rotation, colour, light, head angles, transform type and the base-scale flag are ignored
        // here; Cobblemon's function uses them to draw the model.
        if (poseStack instanceof GuiGraphics.Pose recording) {
            recording.recordModel(renderablePokemon.getSpecies().getResourceIdentifier()
                    + " " + new TreeSet<>(renderablePokemon.getAspects()) + " " + poseType + " scale " + scale);
        }
    }
}
