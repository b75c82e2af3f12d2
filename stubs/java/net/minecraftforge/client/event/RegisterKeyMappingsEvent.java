/* Host stand-in for Forge's RegisterKeyMappingsEvent (see README): collects the mod's key mappings. */
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered;

    public RegisterKeyMappingsEvent(List<KeyMapping> registered) {
        this.registered = registered;
    }

    public void register(KeyMapping key) {
        registered.add(key);
    }
}
