// Stand-in for Mojang's Window: a GUI-scaled size and a handle; no native window is opened.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicLong;

public final class Window {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private final long handle = NEXT_HANDLE.getAndIncrement();
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        setGuiScaledSize(guiScaledWidth, guiScaledHeight);
    }

    /** The native handle in the game; here an id for InputConstants' key state. */
    public long getWindow() {
        return handle;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Host hook: resizes the GUI-scaled area (the game does this on resize or GUI-scale change). */
    public void setGuiScaledSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Negative window size: " + width + "x" + height);
        }
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
