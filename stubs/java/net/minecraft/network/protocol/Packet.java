/* Host stand-in for Minecraft's Packet (see README): a message handled by the receiving side. */
package net.minecraft.network.protocol;

public interface Packet<T> {
    /** handle: runs the packet on the receiving side. */
    void m_5797_(T listener);
}
