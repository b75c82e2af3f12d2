/* Host stand-in for Minecraft's Connection (see README): the client's one connection, a plain marker. */
package net.minecraft.network;

public class Connection {
}
