/* Host stand-in for Minecraft's DimensionDataStorage (see README): a level's saved data by name, kept in memory as tags. */
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    // What the last save wrote, by name; stands in for the data files.
    private final Map<String, CompoundTag> files = new HashMap<>();

    /** computeIfAbsent: the loaded or saved data, else a new one (which is then kept). */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T fresh = create.get();
        m_164855_(name, fresh);
        return fresh;
    }

    /** get: the loaded or saved data, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data == null && files.containsKey(name)) {
            data = load.apply(files.get(name).m_6426_());
            cache.put(name, data);
        }
        return (T) data;
    }

    /** set. */
    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    /** save: writes every dirty data. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            files.put(name, data.m_7176_(new CompoundTag()));
            data.m_77760_(false);
        });
    }
}
