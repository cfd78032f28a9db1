// Stand-in for Minecraft 1.21's ChatComponent: the chat box's size and scale (no messages are kept).
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

/** The default chat box is 320x90 px before scaling; the scale is the chat scale option. */
public class ChatComponent {
    private static final int WIDTH = 320;
    private static final int HEIGHT = 90;

    private final Minecraft minecraft;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public double getScale() {
        return minecraft.options.chatScale().get();
    }
}
