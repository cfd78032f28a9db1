// Stand-in for Minecraft 1.21's Objective: a named scoreboard objective (no scores are kept).
package net.minecraft.world.scores;

import java.util.Objects;

public class Objective {
    private final String name;

    public Objective(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    @Override
    public String toString() {
        return name;
    }
}
