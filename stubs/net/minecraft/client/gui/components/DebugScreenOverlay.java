// Stand-in for Minecraft 1.21's DebugScreenOverlay (F3): only whether it is showing.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean showing;

    public boolean showDebugScreen() {
        return showing;
    }

    /** F3 toggles the overlay. */
    public void toggleOverlay() {
        showing = !showing;
    }
}
