// Stand-in for Minecraft 1.21's ClientPacketListener: the client's connection; sent packets are kept, not sent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final List<Packet> sent = new ArrayList<>();

    public void send(Packet packet) {
        sent.add(packet);
    }

    /** Every packet sent so far, oldest first (a read-only view). */
    public List<Packet> sentPackets() {
        return Collections.unmodifiableList(sent);
    }
}
