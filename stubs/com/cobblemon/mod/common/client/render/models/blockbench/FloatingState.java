// Stand-in for Cobblemon's FloatingState: the animation state of a model drawn outside the world.
// Here it only accumulates the partial ticks the model was drawn with.
package com.cobblemon.mod.common.client.render.models.blockbench;

public class FloatingState {
    private float animationTicks;

    public FloatingState() {}

    /** Called by drawProfilePokemon for each frame drawn with this state. */
    public void updatePartialTicks(float partialTicks) {
        animationTicks += partialTicks;
    }
}
