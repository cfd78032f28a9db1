package net.galvalor.brecher_core.client;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.galvalor.brecher_core.ui.custom.UiGraphics;
import net.galvalor.brecher_core.ui.layout.UiRect;

/** Direct client drawing context for a mod-owned overlay. */
public final class MinecraftUiGraphics implements UiGraphics {
    private final class_332 graphics;

    public MinecraftUiGraphics(class_332 graphics) {
        this.graphics = graphics;
    }

    @Override
    public void fill(UiRect bounds, int argb) {
        // The native call takes two corners, so right() and bottom() are passed instead of the
        // size.
        this.graphics.method_25294(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), argb);
    }

    @Override
    public void text(String text, int x, int y, int argb, boolean shadow) {
        // Text always uses the client's default font, not one chosen by the caller.
        class_310 minecraft = class_310.method_1551();
        this.graphics.method_51433(
                minecraft.field_1772, text, x, y, argb, shadow);
    }

    @Override
    public void pushClip(UiRect bounds) {
        // Each pushClip must be matched by a popClip on this same graphics object.
        this.graphics.method_44379(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
    }

    @Override
    public void popClip() {
        this.graphics.method_44380();
    }

    @Override
    public Object nativeGraphics() {
        return this.graphics;
    }

    /** Low-level escape hatch for mod-owned custom drawing. */
    public class_332 minecraft() {
        return this.graphics;
    }
}
