/* Host stand-in for Forge's ForgeRegistry (see README): entries kept in registration order. */
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation name, V value) {
        if (byName.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Object already registered as " + byValue.get(value));
        byName.put(name, value);
        byValue.put(value, name);
    }

    @Override
    public synchronized V getValue(ResourceLocation name) {
        // An unknown name gives null here; Forge's getValue falls back to the registry's default
        // value, such as air for the block and item registries.
        return byName.get(name);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    @Override
    public synchronized Collection<V> getValues() {
        return Collections.unmodifiableCollection(byName.values());
    }
}
