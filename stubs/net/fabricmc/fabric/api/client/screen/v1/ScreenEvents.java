// Stand-in for Fabric API's ScreenEvents: a global after-init event and one after-render event per
// screen init (each after-init gives the screen a fresh one); the host fires them through invoker().
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        ScreenEvents.AFTER_RENDER.remove(screen);
        for (AfterInit listener : listeners) {
            listener.afterInit(client, screen, width, height);
        }
    });

    /** Weak keys, so a screen's event goes away with the screen. */
    private static final Map<Screen, Event<AfterRender>> AFTER_RENDER =
        Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenEvents() {}

    /** The same event is returned for the same screen instance until its next after-init. */
    public static Event<AfterRender> afterRender(Screen screen) {
        Objects.requireNonNull(screen, "screen");
        return AFTER_RENDER.computeIfAbsent(screen, ignored -> new Event<AfterRender>(listeners ->
            (target, graphics, mouseX, mouseY, tickDelta) -> {
                for (AfterRender listener : listeners) {
                    listener.afterRender(target, graphics, mouseX, mouseY, tickDelta);
                }
            }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(Screen screen, GuiGraphics drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
