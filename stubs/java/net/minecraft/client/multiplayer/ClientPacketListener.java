/* Host stand-in for Minecraft's ClientPacketListener (see README): the client's connection while in a
   game; packets reach the client through the host's in-process channel, so it holds nothing. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
