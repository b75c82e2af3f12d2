/* Host stand-in for Forge's Event (see README): the base of every posted event. */
package net.minecraftforge.eventbus.api;

public class Event {
    public Event() {}
}
