// Stand-in for Minecraft 1.21's Gui (the in-game HUD): holds the chat and the debug overlay.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;

public class Gui {
    private final ChatComponent chat;
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();

    public Gui(Minecraft minecraft) {
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }
}
