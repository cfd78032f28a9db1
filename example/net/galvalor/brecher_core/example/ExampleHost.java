/*
 * Plays the host's side of a client start and then a calling mod's side, printing what one frame
 * drew. The Fabric entrypoint classes named in fabric.mod.json are created and run, the NeoForge
 * mod class is built on a fresh mod bus, and that bus then collects GUI layers. A HUD overlay and
 * a screen are registered after that. The frame goes through the HUD callback, every collected
 * layer, the current screen and the screen post-render event, in that order, and then the recorded
 * draw calls are printed. Everything that draws must be registered before the frame, which only
 * reaches what exists by then.
 */
package net.galvalor.brecher_core.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.galvalor.brecher_core.BrecherCoreNeoForge;
import net.galvalor.brecher_core.client.UiScreenFactory;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.hud.BrecherHud;
import net.galvalor.brecher_core.ui.hud.HudAnchor;
import net.galvalor.brecher_core.ui.hud.HudOverlaySpec;
import net.galvalor.brecher_core.ui.hud.HudVisibilityPolicy;
import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Does the host's part (Fabric's loader, NeoForge's mod construction and one game frame), then uses
 * the library as a calling mod would, and prints what the frame drew.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Fabric: create and call the entrypoints that fabric.mod.json names.
        String metadata = readResource("/fabric.mod.json");
        ((ModInitializer) newEntrypoint(metadata, "main")).onInitialize();
        ((ClientModInitializer) newEntrypoint(metadata, "client")).onInitializeClient();

        // NeoForge: construct the @Mod class with a mod bus, then post the client start event.
        IEventBus modBus = BusBuilder.builder().build();
        // Set before the mod class is built, so any side check its constructor makes sees the
        // client.
        FMLEnvironment.dist = Dist.CLIENT;
        new BrecherCoreNeoForge(modBus);
        // Posted after construction so listeners the constructor added to the mod bus can fill it;
        // the layers it gathers are drawn in the frame below.
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        modBus.post(layers);

        // A calling mod: one HUD overlay and one declarative screen.
        BrecherHud.openScope(ResourceLocation.fromNamespaceAndPath("example", "hud"))
            .register(HudOverlaySpec.builder(UiKey.of("status"), HudAnchor.TOP_LEFT,
                    () -> Ui.text("Example overlay"))
                // No world is loaded here, so the overlay asks to be drawn without one.
                .visibilityPolicy(HudVisibilityPolicy.ALWAYS)
                .build());
        UiScreenFactory.open(UiScreenSpec.builder("Example", controller -> Ui.column(
            Ui.heading("Hello from Brecher Core"),
            Ui.button(UiKey.of("ok"), "OK", () -> System.out.println("OK pressed"))))
            .window(UiWindowSpec.fullscreen().build())
            .build());

        // One frame, drawn the way the game does.
        Minecraft minecraft = Minecraft.getInstance();
        GuiGraphics graphics = new GuiGraphics(minecraft);
        // The same partial tick, 0.5, is passed to the screen render and to the post-render event.
        DeltaTracker delta = new DeltaTracker.Fixed(0.5F);
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, delta);
        for (RegisterGuiLayersEvent.RegisteredLayer layer : layers.layers()) {
            layer.layer().render(graphics, delta);
        }
        // A mouse position of -1, -1 lies above and left of the GUI origin; minecraft.screen is
        // expected to hold the screen the factory opened above.
        minecraft.screen.render(graphics, -1, -1, 0.5F);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, graphics, 0.5F));

        System.out.println("Screen: " + minecraft.screen.getTitle().getString());
        graphics.calls().forEach(System.out::println);
    }

    private static Object newEntrypoint(String metadata, String name) throws ReflectiveOperationException {
        // Takes the first string in the named array, so "main": ["a.B", "c.D"] yields a.B; an
        // entry written as an object does not match and ends in the exception below.
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(metadata);
        if (!matcher.find()) {
            throw new IllegalStateException("No " + name + " entrypoint in fabric.mod.json");
        }
        // The class needs a no-argument constructor that reflection can reach.
        return Class.forName(matcher.group(1)).getDeclaredConstructor().newInstance();
    }

    private static String readResource(String path) throws IOException {
        // The leading slash resolves the path from the classpath root, and a missing resource
        // gives null.
        try (InputStream input = ExampleHost.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IOException(path + " not found");
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
