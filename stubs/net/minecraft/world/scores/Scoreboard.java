// Stand-in for Minecraft 1.21's Scoreboard: which objective is shown in which display slot.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    /** A null objective clears the slot. */
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) {
            displayed.remove(slot);
        } else {
            displayed.put(slot, objective);
        }
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }
}
