/*
 * Keeps a persisted, per-level set of highlighted block positions in the level's saved data and
 * sends players every change in it. set() filters additions through the member test and the size
 * cap, marks the data dirty, and sends only the keys that actually changed; sendAll gives one
 * player the full set of their level. tick() runs on every 100th call and removes positions that
 * are loaded but hold no network member any more, only sending the removal packet when some were
 * removed. The linked hash set keeps insertion order, so both the saved array and the full-state
 * packet list blocks in the order they were added.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.network.HighlightS2C;
import de.zennolor.voicespeakers.network.Net;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongListIterator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.network.PacketDistributor;

/**
 * Block highlights shown to everyone. Persisted per dimension and expired
 * automatically: every 100 ticks each position is checked against the world,
 * and a highlighted block that is no longer a network member drops out by
 * itself.
 */
public final class HighlightStore {

    /** Upper bound on highlighted blocks per level. */
    public static final int MAX = 8192;

    /**
     * Saved-data name shared by the get-or-create lookup in data() and the get-only lookup in
     * tick().
     */
    private static final String NAME = "voicespeakers_highlights";

    /**
     * Counts tick() calls; only every 100th call does any work.
     */
    private static int ticks;

    private HighlightStore() {
    }

    private static final class Data extends SavedData {
        final LongLinkedOpenHashSet set = new LongLinkedOpenHashSet();

        static Data load(CompoundTag tag) {
            Data data = new Data();
            // Reads the "Blocks" long array written by the save method; repeated keys collapse
            // into one entry.
            for (long value : tag.m_128467_("Blocks")) data.set.add(value);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128388_("Blocks", set.toLongArray());
            return tag;
        }
    }

    private static Data data(ServerLevel level) {
        // Creates empty data when none exists, so set() and sendAll() always get an instance.
        return level.m_8895_().m_164861_(Data::load, Data::new, NAME);
    }

    /** Adds or removes highlights and tells the level's players what changed. */
    public static void set(ServerLevel level, long[] keys, boolean on) {
        Data data = data(level);
        LongArrayList changed = new LongArrayList();
        for (long key : keys) {
            BlockPos pos = BlockPos.m_122022_(key);
            if (on) {
                // Unloaded and non-member positions are skipped, and additions stop silently at
                // the cap: with 8191 stored, a call with three new keys adds only the first.
                if (data.set.size() >= MAX || !level.m_46749_(pos)
                        || !ControllerNetwork.isMember(level.m_8055_(pos))) continue;
                if (data.set.add(key)) changed.add(key);
            } else if (data.set.remove(key)) {
                changed.add(key);
            }
        }
        // Nothing is saved or sent when no key changed, for example when re-adding keys already
        // stored.
        if (changed.isEmpty()) return;
        data.m_77762_();
        // The first flag is false here and true in sendAll, where the whole set is sent; the
        // second tells whether these keys were added or removed.
        broadcast(level, new HighlightS2C(false, on, changed.toLongArray()));
    }

    /** Sends the player the complete state of their level. */
    public static void sendAll(ServerPlayer player) {
        Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HighlightS2C(true, true, data(player.m_284548_()).set.toLongArray()));
    }

    private static void broadcast(ServerLevel level, HighlightS2C packet) {
        // Only players in this level are told, matching the level the data belongs to.
        for (ServerPlayer player : level.m_6907_()) {
            Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /** Expiry, every 100 ticks — from the server tick. */
    public static void tick(MinecraftServer server) {
        if (++ticks % 100 != 0) return;
        for (ServerLevel level : server.m_129785_()) {
            // The get-only lookup avoids creating saved data for levels that never had highlights.
            Data data = level.m_8895_().m_164858_(Data::load, NAME);
            if (data == null || data.set.isEmpty()) continue;
            LongArrayList gone = new LongArrayList();
            for (LongListIterator it = data.set.iterator(); it.hasNext(); ) {
                long key = it.nextLong();
                BlockPos pos = BlockPos.m_122022_(key);
                // Unloaded positions are kept because their block cannot be checked.
                if (level.m_46749_(pos) && !ControllerNetwork.isMember(level.m_8055_(pos))) {
                    gone.add(key);
                }
            }
            if (gone.isEmpty()) continue;
            // Removal happens after the loop so the set is not changed while it is being iterated.
            gone.forEach(data.set::remove);
            data.m_77762_();
            broadcast(level, new HighlightS2C(false, false, gone.toLongArray()));
        }
    }
}
