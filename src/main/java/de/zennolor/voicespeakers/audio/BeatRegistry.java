/*
 * Indexes every placed beat detector by dimension and packed block position. It keeps a copy of
 * each detector's settings so BeatManager can read them without touching the block entity.
 * Detectors are added or refreshed through add and update, looked up with get and dropped with
 * remove. Adding a detector or actually removing one marks ControllerNetwork dirty for that level.
 * The map is concurrent and the entry fields are volatile, so readers on other threads see the
 * latest settings.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Server side registry of all placed beat detectors.
 */
public final class BeatRegistry {

    private BeatRegistry() {}

    /**
     * Pairing the dimension with the long from m_121878_ keeps detectors at the same coordinates
     * in different dimensions apart.
     */
    private record Key(ResourceKey<Level> dimension, long pos) {}

    /** One detector and its settings. */
    public static final class Entry {
        public final ServerLevel level;
        public final BlockPos pos;
        public volatile String channel = "";
        public volatile String password = "";
        public volatile int divider = 1;
        public volatile int delay;
        public volatile BeatDetectorBlockEntity.Output output = BeatDetectorBlockEntity.Output.BEAT;
        public volatile int threshold;

        Entry(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        /**
         * Only divider, delay, output and threshold are copied; channel and password are left as
         * they are.
         */
        void copyFrom(BeatDetectorBlockEntity detector) {
            this.divider = detector.getDivider();
            this.delay = detector.getDelay();
            this.output = detector.getOutput();
            this.threshold = detector.getThreshold();
        }
    }

    private static final Map<Key, Entry> DETECTORS = new ConcurrentHashMap<>();

    public static void add(ServerLevel level, BeatDetectorBlockEntity detector) {
        var entry = new Entry(level, detector.m_58899_().m_7949_());
        entry.copyFrom(detector);
        ControllerNetwork.markDirty(level);
        // Putting under an existing key replaces the old entry, so adding the same detector twice
        // leaves one entry with fresh settings.
        DETECTORS.put(new Key(level.m_46472_(), entry.pos.m_121878_()), entry);
    }

    /** Refreshes the stored settings, adding the detector if it is not known yet. */
    public static void update(ServerLevel level, BeatDetectorBlockEntity detector) {
        var entry = DETECTORS.get(new Key(level.m_46472_(), detector.m_58899_().m_121878_()));
        // Only the add path marks the controller network dirty; refreshing a known detector does
        // not.
        if (entry == null) add(level, detector); else entry.copyFrom(detector);
    }

    @Nullable
    public static Entry get(ServerLevel level, BlockPos pos) {
        return DETECTORS.get(new Key(level.m_46472_(), pos.m_121878_()));
    }

    public static void remove(ServerLevel level, BlockPos pos) {
        if (DETECTORS.remove(new Key(level.m_46472_(), pos.m_121878_())) != null) {
            ControllerNetwork.markDirty(level);
        }
    }

    public static Collection<Entry> all() {
        // This is the live values view of a ConcurrentHashMap, so iterating it sees concurrent
        // changes without throwing.
        return DETECTORS.values();
    }

    public static void clear() {
        DETECTORS.clear();
    }
}
