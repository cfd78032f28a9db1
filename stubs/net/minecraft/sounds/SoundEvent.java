// Stand-in for Minecraft 1.21's SoundEvent: a sound named by its id.
package net.minecraft.sounds;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = Objects.requireNonNull(location, "location");
    }

    /**
     * Only the id is kept here. Minecraft's variable-range event has no fixed range and derives
     * its hearing range from the volume.
     */
    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
