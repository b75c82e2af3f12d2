/* Host stand-in for Forge's EventBus (see README): a plain in-order IEventBus. */
package net.minecraftforge.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> consumer) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        listeners.add(new Listener(type, (Consumer<Event>) consumer));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type.isInstance(event)) l.consumer.accept(event);
        }
        // Always false, as nothing here can cancel; Forge's post returns true when a cancellable
        // event was cancelled.
        return false;
    }
}
