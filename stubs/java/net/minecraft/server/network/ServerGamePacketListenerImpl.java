/* Host stand-in for Minecraft's ServerGamePacketListenerImpl (see README): a player's connection, sending packets to its client. */
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Sides;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** player. */
    public final ServerPlayer f_9743_;
    /** Host: packets sent to a player without the host's client (counted and kept, not handled). */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** Host: number of packets sent to this player. */
    public int sentCount;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** send: the client of the host's player handles it at once; other players only record it. */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (f_9743_.m_9232_()) return;
        sentCount++;
        if (Sides.clientPlayer.get() == f_9743_) {
            ((Packet<ClientGamePacketListener>) packet).m_5797_(Host.CLIENT_PACKETS);
        } else {
            sent.add(packet);
        }
    }
}
