// Stand-in for NeoForge's ScreenEvent: only Render.Post, which the host posts after a screen drew.
package net.neoforged.neoforge.client.event;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = Objects.requireNonNull(screen, "screen");
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;
        private final float partialTick;

        protected Render(Screen screen, GuiGraphics guiGraphics, float partialTick) {
            super(screen);
            this.guiGraphics = Objects.requireNonNull(guiGraphics, "guiGraphics");
            this.partialTick = partialTick;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public float getPartialTick() {
            return partialTick;
        }

        /** Posted on the game bus after the screen has rendered. */
        public static class Post extends Render {
            /**
             * This stub takes no mouse position, unlike NeoForge's Render.Post, which also carries
             * the mouse x and y for getMouseX and getMouseY.
             */
            public Post(Screen screen, GuiGraphics guiGraphics, float partialTick) {
                super(screen, guiGraphics, partialTick);
            }
        }
    }
}
