/* Host stand-in for Forge's ClientPlayerNetworkEvent (see README): the client leaves a game. */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
