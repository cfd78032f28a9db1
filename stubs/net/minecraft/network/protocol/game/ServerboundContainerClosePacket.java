// Stand-in for Minecraft 1.21's ServerboundContainerClosePacket: tells the server a container menu was closed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    @Override
    public String toString() {
        return "ServerboundContainerClosePacket[containerId=" + containerId + "]";
    }
}
