// Stand-in for NeoForge's RegisterGuiLayersEvent: collects GUI layers, in order with their ids, for
// the host to read and draw.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<RegisteredLayer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {}

    /** Adds the layer on top of every layer registered so far; a duplicate id is rejected. */
    public void registerAboveAll(ResourceLocation id, Layer layer) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(layer, "layer");
        for (RegisteredLayer existing : layers) {
            if (existing.id().equals(id)) {
                throw new IllegalArgumentException("Layer already registered: " + id);
            }
        }
        layers.add(new RegisteredLayer(id, layer));
    }

    /** Host hook: the registered layers, bottom first. */
    public List<RegisteredLayer> layers() {
        return Collections.unmodifiableList(layers);
    }

    /** One GUI layer; stands in for Minecraft's LayeredDraw.Layer. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }

    public record RegisteredLayer(ResourceLocation id, Layer layer) {}
}
