// Stand-in for Minecraft 1.21's Minecraft client: one lazily created client with a window, font, options, GUI and screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

/**
 * The GUI-scaled window starts at 480x270. No world is loaded: {@code level}, {@code player} and
 * {@code gameMode} stay null until the host (or a test) sets them.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private final Window window = new Window(480, 270);
    private final GameNarrator narrator = new GameNarrator();
    private final SoundManager soundManager = new SoundManager();

    private Minecraft() {
        this.gui = new Gui(this);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** Removes the old screen, then initialises the new one at the window's GUI-scaled size. */
    public void setScreen(Screen next) {
        if (screen != null) {
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
