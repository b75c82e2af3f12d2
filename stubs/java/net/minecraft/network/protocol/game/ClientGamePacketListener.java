/* Host stand-in for Minecraft's ClientGamePacketListener (see README): the client side receiving game packets. */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
    /** handleBlockEntityData. */
    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);
}
