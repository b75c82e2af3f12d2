/*
 * Keeps one Entry per speaker, keyed by dimension and packed block position, in a concurrent map
 * so other threads can read it while block entity callbacks add, update and remove entries. Every
 * mutation that changes entry data bumps a shared version counter, so readers can cache work
 * derived from all() and rebuild it only when version() moves. Adding or removing a speaker also
 * marks the level's ControllerNetwork dirty.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side registry of speaker block entities, keyed by dimension and position.
 *
 * <p>The block position is stored as a packed long; world coordinates and the
 * "powered means muted" flag are cached per entry.
 */
public final class SpeakerRegistry {

    /** Cached, lock-free per-speaker data. Fields are volatile for safe cross-thread reads. */
    public static final class Entry {
        public final ResourceKey<Level> dimension;
        public final BlockPos pos;
        /** Packed block position (cheap to hash). */
        public final long posKey;
        public final double x;
        public final double y;
        public final double z;
        public volatile int volume;
        public volatile int range;
        public volatile String channel = "";
        public volatile String password = "";
        public volatile boolean muted;

        Entry(ResourceKey<Level> dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
            this.posKey = pos.m_121878_();
            // Coordinates are the block centre, so a speaker at block x = 3 gets x = 3.5.
            this.x = pos.m_123341_() + 0.5D;
            this.y = pos.m_123342_() + 0.5D;
            this.z = pos.m_123343_() + 0.5D;
        }

        void copyFrom(SpeakerBlockEntity speaker) {
            this.volume = speaker.getVolume();
            this.range = speaker.getRange();
            // Muted is true only while the state has the POWERED property and it is set, so a
            // powered speaker counts as muted.
            this.muted = speaker.m_58900_().m_61138_(SpeakerBlock.POWERED)
                    && speaker.m_58900_().m_61143_(SpeakerBlock.POWERED);
        }
    }

    /**
     * Lookups must pack positions the same way as posKey, which get, update and remove all do.
     */
    private record Key(ResourceKey<Level> dimension, long pos) {}

    private static final Map<Key, Entry> SPEAKERS = new ConcurrentHashMap<>();
    /** Bumped whenever a speaker is added, changed or removed. */
    private static final AtomicInteger VERSION = new AtomicInteger();

    public static int version() {
        return VERSION.get();
    }

    private SpeakerRegistry() {}

    public static void add(ServerLevel level, SpeakerBlockEntity speaker) {
        Entry entry = new Entry(level.m_46472_(), speaker.m_58899_().m_7949_());
        entry.copyFrom(speaker);
        ControllerNetwork.markDirty(level);
        // The version is bumped after the put, so a reader that sees the new version finds the
        // entry in the map.
        SPEAKERS.put(new Key(level.m_46472_(), entry.posKey), entry);
        VERSION.incrementAndGet();
    }

    public static void update(ServerLevel level, SpeakerBlockEntity speaker) {
        Entry entry = SPEAKERS.get(new Key(level.m_46472_(), speaker.m_58899_().m_121878_()));
        // An unknown position falls back to add, which also marks the controller network dirty. An
        // existing entry is refreshed in place, so anyone holding it sees the new values.
        if (entry == null) {
            add(level, speaker);
        } else {
            entry.copyFrom(speaker);
            VERSION.incrementAndGet();
        }
    }

    public static @Nullable Entry get(ServerLevel level, BlockPos pos) {
        return SPEAKERS.get(new Key(level.m_46472_(), pos.m_121878_()));
    }

    /** Assigns channel and password; the version is bumped only when either changes. */
    public static void setChannel(Entry entry, String channel, String password) {
        // Comparing first keeps the version unchanged when the same values are set again, so
        // cached readers do not rebuild.
        if (!entry.channel.equals(channel) || !entry.password.equals(password)) {
            entry.channel = channel;
            entry.password = password;
            VERSION.incrementAndGet();
        }
    }

    public static void remove(ServerLevel level, BlockPos pos) {
        // The version moves only when an entry was actually removed.
        if (SPEAKERS.remove(new Key(level.m_46472_(), pos.m_121878_())) != null) {
            VERSION.incrementAndGet();
            ControllerNetwork.markDirty(level);
        }
    }

    public static Collection<Entry> all() {
        // Returns a live view of the map rather than a copy, and iteration may observe concurrent
        // additions and removals.
        return SPEAKERS.values();
    }

    public static int count() {
        return SPEAKERS.size();
    }

    public static void clear() {
        SPEAKERS.clear();
        VERSION.incrementAndGet();
    }
}
