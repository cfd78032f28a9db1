// Stand-in for Minecraft 1.21's MultiPlayerGameMode: the local player's game mode, here only whether it can be hurt.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    private final boolean canHurtPlayer;

    /** True for survival and adventure, false for creative and spectator. */
    public MultiPlayerGameMode(boolean canHurtPlayer) {
        this.canHurtPlayer = canHurtPlayer;
    }

    public boolean canHurtPlayer() {
        return canHurtPlayer;
    }
}
