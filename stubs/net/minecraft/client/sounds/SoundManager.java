// Stand-in for Minecraft 1.21's SoundManager: plays nothing and keeps every sound it was asked to play.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    /** Every sound played so far, oldest first (a read-only view). */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(played);
    }
}
