/*
 * Groups touching party-light blocks into networks and gives every light in a network the
 * strongest input found anywhere in it. Callers report changed positions through markDirty, which
 * queues them per level and drops their cached input. resolve later walks each dirty network
 * breadth-first, reads and caches any input missing from the cache, and refreshes every light that
 * is not driven. DIRTY and INPUTS are static and keyed by level identity; clear empties both for
 * every level at once.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.BeatDetectorBlock;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Touching party-light blocks form one network, and the strongest input anywhere in it
 * drives every light of it. Dirty positions are collected and each affected network is
 * walked once on the next resolve, caching every member's input.
 */
public final class LightNetwork {
    /** Upper bound on the members collected by one walk. */
    public static final int MAX_MEMBERS = 1024;
    /**
     * The six directions are copied once here and reused by every walk and neighbour scan.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Positions whose network must be rebuilt on the next resolve, per level. */
    private static final Map<ServerLevel, LongOpenHashSet> DIRTY = new IdentityHashMap<>();
    /** Cached input per member (0..15), per level. */
    private static final Map<ServerLevel, Long2ByteOpenHashMap> INPUTS = new IdentityHashMap<>();

    private LightNetwork() {}

    public static boolean isMember(BlockState state) {
        return state.m_60734_() instanceof PartyLightBlock;
    }

    /**
     * Queues the network at this position for a rebuild and drops the position's cached
     * input, so it is read fresh on the next walk.
     */
    public static void markDirty(ServerLevel level, BlockPos pos) {
        long packed = pos.m_121878_();
        DIRTY.computeIfAbsent(level, l -> new LongOpenHashSet()).add(packed);
        var inputs = INPUTS.get(level);
        if (inputs != null) {
            // walk only reads a position's input when it is missing from the cache, so without
            // this removal the next walk would reuse the old value.
            inputs.remove(packed);
        }
    }

    /** Drops the cached input of this position. */
    public static void forget(ServerLevel level, BlockPos pos) {
        var inputs = INPUTS.get(level);
        if (inputs != null) {
            inputs.remove(pos.m_121878_());
        }
    }

    /** Rebuilds the network of every dirty position. */
    public static void resolve() {
        if (DIRTY.isEmpty()) return;
        for (var entry : DIRTY.entrySet()) {
            var dirty = entry.getValue();
            if (dirty.isEmpty()) continue;
            ServerLevel level = entry.getKey();
            // Taking a snapshot and clearing first means positions marked while the walks refresh
            // lights stay queued for the next resolve instead of being lost with this batch.
            long[] starts = dirty.toLongArray();
            dirty.clear();
            var inputs = INPUTS.computeIfAbsent(level, l -> new Long2ByteOpenHashMap());
            // One visited set is shared by all starts of a level, so each network is walked once.
            // For example, if dirty starts A and B touch, the walk from A marks B and the loop
            // then skips B.
            var visited = new LongOpenHashSet();
            for (long start : starts) {
                if (visited.contains(start)) continue;
                walk(level, start, inputs, visited);
            }
        }
    }

    /** BFS one network: find its strongest input and refresh every undriven light in it. */
    private static void walk(ServerLevel level, long start, Long2ByteOpenHashMap inputs, LongOpenHashSet visited) {
        var pos = new BlockPos.MutableBlockPos();
        pos.m_122188_(start);
        // If the start is unloaded or is no longer a party light, for example because it was just
        // broken, the walk ends without refreshing anything.
        if (!level.m_46749_(pos) || !isMember(level.m_8055_(pos))) return;
        var queue = new LongArrayFIFOQueue();
        var cubes = new LongArrayList();
        queue.enqueue(start);
        visited.add(start);
        // count covers every enqueued member, including the start. Once it reaches MAX_MEMBERS no
        // more neighbours are added, so in a larger network only the first 1024 members reached
        // share the power.
        int count = 1;
        int power = 0;
        while (!queue.isEmpty()) {
            long packed = queue.dequeueLong();
            pos.m_122188_(packed);
            var state = level.m_8055_(pos);
            boolean light = state.m_60734_() instanceof PartyLightBlock;
            if (light) cubes.add(packed);
            // Inputs are only looked up until the maximum of 15 is found. Members dequeued after
            // that keep whatever is cached for them, or stay uncached.
            if (power < 15) {
                int feed;
                if (inputs.containsKey(packed)) {
                    feed = inputs.get(packed);
                } else {
                    // Not cached yet: read the signal below and remember it; the walk
                    // continues either way to collect the whole network.
                    feed = light ? level.m_277086_(pos.m_7949_()) : cableInput(level, pos.m_7949_());
                    inputs.put(packed, (byte) feed);
                }
                power = Math.max(power, feed);
            }
            for (var dir : DIRECTIONS) {
                long next = BlockPos.m_121915_(packed, dir);
                // Neighbours are marked visited when they are queued, so each position enters the
                // queue at most once even when it is reached from several sides.
                if (count >= MAX_MEMBERS || visited.contains(next)) continue;
                pos.m_122188_(next);
                if (!level.m_46749_(pos) || !isMember(level.m_8055_(pos))) continue;
                visited.add(next);
                queue.enqueue(next);
                count++;
            }
        }
        for (int i = 0; i < cubes.size(); i++) {
            pos.m_122188_(cubes.getLong(i));
            var be = level.m_7702_(pos);
            // Driven lights still join the network and add to its power, but they are not
            // refreshed here.
            if (be instanceof PartyLightBlockEntity light && !light.isDriven()) {
                light.refresh(power);
            }
        }
    }

    /** The strongest signal from a beat detector next to the given position. */
    private static int cableInput(ServerLevel level, BlockPos pos) {
        // Checks the six neighbours of the given position and keeps the largest signal that a
        // BeatDetectorBlock among them gives in that direction; the result is 0 when there is
        // none.
        int power = 0;
        for (var dir : DIRECTIONS) {
            var neighbour = pos.m_121945_(dir);
            if (!(level.m_8055_(neighbour).m_60734_() instanceof BeatDetectorBlock)) continue;
            power = Math.max(power, level.m_277185_(neighbour, dir));
        }
        return power;
    }

    public static void clear() {
        DIRTY.clear();
        INPUTS.clear();
    }
}
