// Stand-in for Minecraft 1.21's Packet: a message between client and server (marker only; nothing is encoded).
package net.minecraft.network.protocol;

public interface Packet {
}
