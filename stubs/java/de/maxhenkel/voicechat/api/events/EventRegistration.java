/* Host stand-in for Simple Voice Chat's EventRegistration: only what the mod calls. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {

    <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
