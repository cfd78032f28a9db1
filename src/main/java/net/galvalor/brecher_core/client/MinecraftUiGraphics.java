/*
 * Adapts the mod's UiGraphics drawing calls onto a wrapped GuiGraphics, passing each rectangle as
 * left, top, right and bottom edges and drawing text in the running client's font.
 */
package net.galvalor.brecher_core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.galvalor.brecher_core.ui.custom.UiGraphics;
import net.galvalor.brecher_core.ui.layout.UiRect;

/** Direct client drawing context for a mod-owned overlay. */
public final class MinecraftUiGraphics implements UiGraphics {
    private final GuiGraphics graphics;

    public MinecraftUiGraphics(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    @Override
    public void fill(UiRect bounds, int argb) {
        // GuiGraphics.fill takes two corner coordinates rather than a width and height, so a rect
        // with x 10 and right 30 fills 20 pixels across.
        this.graphics.fill(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom(), argb);
    }

    @Override
    public void text(String text, int x, int y, int argb, boolean shadow) {
        // The font comes from the current client instance on every call.
        Minecraft minecraft = Minecraft.getInstance();
        this.graphics.drawString(
                minecraft.font, text, x, y, argb, shadow);
    }

    @Override
    public void pushClip(UiRect bounds) {
        // Pairing each pushClip with one popClip keeps the enable and disable scissor calls
        // balanced.
        this.graphics.enableScissor(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom());
    }

    @Override
    public void popClip() {
        this.graphics.disableScissor();
    }

    @Override
    public Object nativeGraphics() {
        // Gives the wrapped GuiGraphics untyped to callers that only see the UiGraphics interface.
        return this.graphics;
    }

    /** Low-level escape hatch for mod-owned custom drawing. */
    public GuiGraphics minecraft() {
        return this.graphics;
    }
}
