// Stand-in for Minecraft 1.21's GuiGraphics: records each draw call instead of rendering.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every call is appended to {@link #calls()} with its coordinates mapped through the current pose,
 * as the game would place it on screen (scissor areas are taken as given, in screen coordinates).
 * The pose operations are recorded too. Text is kept as a plain string.
 */
public class GuiGraphics {
    /**
     * One recorded call. {@code x2}/{@code y2} are the far corner (fill, scissor, outline, blit,
     * item: x + 16) or, for text, the x after the text and y + line height. {@code detail} holds
     * the rest: "shadow" for text, the UV and texture size for blit, the stack for items.
     */
    public record Call(String kind, String text, int x, int y, int x2, int y2, int color, String detail) {
        @Override
        public String toString() {
            return switch (kind) {
                case "fill", "outline" -> kind + " " + x + "," + y + ".." + x2 + "," + y2 + " " + hex(color);
                case "text" -> "text \"" + text + "\" at " + x + "," + y + " " + hex(color)
                        + (detail.isEmpty() ? "" : " " + detail);
                case "scissor" -> "scissor " + x + "," + y + ".." + x2 + "," + y2;
                case "scissorOff" -> "scissor off" + (detail.isEmpty() ? "" : ", back to " + x + "," + y + ".." + x2 + "," + y2);
                case "blit", "sprite" -> kind + " " + text + " at " + x + "," + y + ".." + x2 + "," + y2
                        + (detail.isEmpty() ? "" : " " + detail);
                case "item", "decorations" -> kind + " " + detail + " \"" + text + "\" at " + x + "," + y;
                case "tooltip" -> "tooltip " + text.replace("\n", " | ") + " at " + x + "," + y;
                case "translate", "scale" -> kind + " " + text;
                case "model" -> "model " + text + " at " + x + "," + y;
                default -> kind;
            };
        }

        private static String hex(int color) {
            return String.format("#%08X", color);
        }
    }

    private final Minecraft minecraft;
    private final List<Call> calls = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final Pose pose = new Pose();

    /** The pose stack of this frame; it records each operation on the frame. */
    public final class Pose extends PoseStack {
        @Override
        public void pushPose() {
            super.pushPose();
            calls.add(new Call("push", "", 0, 0, 0, 0, 0, ""));
        }

        @Override
        public void popPose() {
            super.popPose();
            calls.add(new Call("pop", "", 0, 0, 0, 0, 0, ""));
        }

        @Override
        public void translate(float x, float y, float z) {
            super.translate(x, y, z);
            calls.add(new Call("translate", x + ", " + y + ", " + z, 0, 0, 0, 0, 0, ""));
        }

        @Override
        public void scale(float x, float y, float z) {
            super.scale(x, y, z);
            calls.add(new Call("scale", x + ", " + y + ", " + z, 0, 0, 0, 0, 0, ""));
        }

        /** Records a model drawn at the current pose's origin (x2/y2 stay at the origin). */
        public void recordModel(String description) {
            record("model", description, 0, 0, 0, 0, 0, "");
        }
    }

    /** A frame for the given client; its window gives the GUI size. */
    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The calls so far, oldest first (a read-only view). */
    public List<Call> calls() {
        return Collections.unmodifiableList(calls);
    }

    public Pose pose() {
        return pose;
    }

    /** Nothing is batched, so there is nothing to flush. */
    public void flush() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, "");
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        record("outline", "", x, y, x + width, y + height, color, "");
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, Font.plain(text), x, y, color, shadow);
    }

    /** Returns the x just after the text. */
    private int text(Font font, String text, int x, int y, int color, boolean shadow) {
        int end = x + font.width(text);
        record("text", text, x, y, end, y + font.lineHeight, color, shadow ? "shadow" : "");
        return end;
    }

    /**
     * Scissors nest as in the game: the recorded area is the intersection with the outer one.
     * Disabling records "scissorOff", with the outer area (detail "outer") that is active again.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] area = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            area = new int[] {
                Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])
            };
            area[2] = Math.max(area[0], area[2]);
            area[3] = Math.max(area[1], area[3]);
        }
        scissors.push(area);
        calls.add(new Call("scissor", "", area[0], area[1], area[2], area[3], 0, ""));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("disableScissor without a matching enableScissor");
        }
        scissors.pop();
        int[] outer = scissors.peek();
        if (outer == null) {
            calls.add(new Call("scissorOff", "", 0, 0, 0, 0, 0, ""));
        } else {
            calls.add(new Call("scissorOff", "", outer[0], outer[1], outer[2], outer[3], 0, "outer"));
        }
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        record("blit", texture.toString(), x, y, x + width, y + height, 0,
                "uv " + u + "," + v + " " + uWidth + "x" + vHeight + " of " + textureWidth + "x" + textureHeight);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        record("sprite", sprite.toString(), x, y, x + width, y + height, 0, "");
    }

    /** An empty stack draws nothing. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            record("item", stack.getHoverName().getString(), x, y, x + 16, y + 16, 0, stack.toString());
        }
    }

    /** The count label is drawn for stacks of more (or less) than one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            String count = stack.getCount() == 1 ? "" : String.valueOf(stack.getCount());
            record("decorations", count, x, y, x + 16, y + 16, 0, stack.toString());
        }
    }

    /** The item's tooltip lines, as the screen would list them. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(
                font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY);
    }

    /** Lines are joined with '\n'; an empty list draws nothing. */
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        List<String> plain = lines.stream().map(FormattedText::getString).toList();
        record("tooltip", String.join("\n", plain), mouseX, mouseY, mouseX, mouseY, 0, "");
    }

    private void record(String kind, String text, int x, int y, int x2, int y2, int color, String detail) {
        calls.add(new Call(kind, text, pose.transformX(x), pose.transformY(y), pose.transformX(x2),
                pose.transformY(y2), color, detail));
    }
}
