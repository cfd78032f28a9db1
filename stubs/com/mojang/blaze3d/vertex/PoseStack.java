// Stand-in for Mojang's PoseStack: keeps a stack of 2D translate/scale poses (z is ignored), since
// nothing is drawn in 3D.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Each pose maps x' = translateX + scaleX * x (and likewise for y). GuiGraphics applies the current
 * pose to what it records. Popping the base pose throws, as an unbalanced pop does in the game.
 */
public class PoseStack {
    private final Deque<float[]> poses = new ArrayDeque<>();
    private float[] current = {0F, 0F, 1F, 1F};

    public void pushPose() {
        poses.push(current.clone());
    }

    public void popPose() {
        if (poses.isEmpty()) {
            throw new IllegalStateException("popPose without a matching pushPose");
        }
        current = poses.pop();
    }

    public void translate(float x, float y, float z) {
        current[0] += current[2] * x;
        current[1] += current[3] * y;
    }

    public void scale(float x, float y, float z) {
        current[2] *= x;
        current[3] *= y;
    }

    /** The x position that a point at x in the current pose lands on. */
    public int transformX(float x) {
        return Math.round(current[0] + current[2] * x);
    }

    public int transformY(float y) {
        return Math.round(current[1] + current[3] * y);
    }
}
