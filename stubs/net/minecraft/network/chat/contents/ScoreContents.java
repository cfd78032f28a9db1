// Stand-in for Minecraft 1.21's ScoreContents: a scoreboard reference; shows nothing until resolved.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record ScoreContents(String name, String objective) implements ComponentContents {
    public static final ComponentContents.Type<ScoreContents> TYPE = new ComponentContents.Type<>("score");

    public String getName() {
        return name;
    }

    public String getObjective() {
        return objective;
    }

    @Override
    public ComponentContents.Type<?> type() {
        return TYPE;
    }
}
