/* Host stand-in for Forge's NetworkDirection (see README): which way a message travels. */
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT;

    /** True when the message is received on the server. */
    public boolean isServerbound() {
        return this == PLAY_TO_SERVER;
    }
}
