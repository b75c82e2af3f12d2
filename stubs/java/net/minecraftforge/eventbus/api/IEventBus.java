/* Host stand-in for Forge's IEventBus (see README): listeners by event type, called in registration order. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type the consumer takes. */
    <T extends Event> void addListener(Consumer<T> consumer);

    /** Calls every listener whose event type the event is an instance of; false (nothing cancels). */
    boolean post(Event event);
}
