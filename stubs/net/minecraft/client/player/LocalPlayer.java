// Stand-in for Minecraft 1.21's LocalPlayer: the client's own player, with its connection to the server.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private boolean spectator;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Host hook: the game sets this from the player's game mode. */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }
}
