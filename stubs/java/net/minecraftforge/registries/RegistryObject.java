/* Host stand-in for Forge's RegistryObject (see README): a named entry whose object exists after its registry event. */
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private volatile T value;

    RegistryObject(ResourceLocation name) {
        this.name = name;
    }

    void set(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public ResourceLocation getId() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
