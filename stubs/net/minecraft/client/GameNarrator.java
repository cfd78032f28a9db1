// Stand-in for Minecraft 1.21's GameNarrator: speaks nothing and keeps what it was told to say.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GameNarrator {
    /** One message: its plain text, and whether it interrupted ({@code sayNow}) or was queued. */
    public record Utterance(String text, boolean interrupt) {}

    private final List<Utterance> spoken = new ArrayList<>();

    /** Queued behind whatever is being said. */
    public void say(Component message) {
        spoken.add(new Utterance(message.getString(), false));
    }

    /** Interrupts whatever is being said. */
    public void sayNow(Component message) {
        spoken.add(new Utterance(message.getString(), true));
    }

    /** Everything said so far, oldest first (a read-only view). */
    public List<Utterance> spoken() {
        return Collections.unmodifiableList(spoken);
    }
}
