/*
 * Buffers the latest power and step value of each changed party light per level. On flush it sends
 * them to every player tracking the chunk of each light. markDirty packs both values into one int,
 * so repeated marks before a flush collapse to the newest. flush groups the values into one
 * PartyLightPowerS2C per player and level, then empties the buffer.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.network.PartyLightPowerS2C;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.PacketDistributor;

/**
 * Collects power and step changes of party lights per level and sends them on flush as
 * one PartyLightPowerS2C per player tracking the affected chunks.
 */
public final class LightSync {
    // level -> pos -> packed signal (power low byte, steps high byte)
    private static final Map<ServerLevel, Long2IntLinkedOpenHashMap> DIRTY = new IdentityHashMap<>();

    private LightSync() {
        // all state lives in the static dirty map plus flush()
    }

    /** Mark a light whose signal changed (last write wins). */
    public static void markDirty(ServerLevel level, BlockPos pos, int power, int steps) {
        // Example: power 12 and steps 300 pack as 12 | (44 << 8) = 11276. Bits above each low byte
        // are dropped.
        DIRTY.computeIfAbsent(level, l -> new Long2IntLinkedOpenHashMap())
                .put(pos.m_121878_(), (power & 0xFF) | ((steps & 0xFF) << 8));
    }

    /** Send all collected changes, one packet per affected player. */
    public static void flush() {
        if (DIRTY.isEmpty()) return;
        for (var entry : DIRTY.entrySet()) {
            ServerLevel level = entry.getKey();
            var changes = entry.getValue();
            if (changes.isEmpty()) continue;
            var batches = new HashMap<ServerPlayer, Batch>();
            for (Long2IntMap.Entry e : changes.long2IntEntrySet()) {
                long pos = e.getLongKey();
                // These are the players tracking the light's chunk. A light nobody tracks is
                // simply dropped when the buffer is cleared.
                List<ServerPlayer> watchers = level.m_7726_().f_8325_.m_183262_(new ChunkPos(
                        BlockPos.m_122022_(pos)), false);
                for (var player : watchers) {
                    var b = batches.computeIfAbsent(player, p -> new Batch());
                    b.pos.add(pos);
                    // The byte casts take the low byte for power and the second byte for steps,
                    // undoing the packing done in markDirty.
                    b.power.add((byte) e.getIntValue());
                    b.steps.add((byte) (e.getIntValue() >> 8));
                }
            }
            // Cleared before sending, so these changes are not sent again on the next flush.
            changes.clear();
            for (var b : batches.entrySet()) {
                Net.CHANNEL.send(PacketDistributor.PLAYER.with(b::getKey),
                        new PartyLightPowerS2C(b.getValue().pos.toLongArray(),
                                b.getValue().power.toByteArray(), b.getValue().steps.toByteArray()));
            }
        }
    }

    public static void clear() {
        DIRTY.clear();
    }

    private static final class Batch {
        /**
         * Three parallel lists: index i in each one belongs to the same light, and the packet
         * keeps that order.
         */
        final LongArrayList pos = new LongArrayList();
        final ByteArrayList power = new ByteArrayList();
        final ByteArrayList steps = new ByteArrayList();
    }
}
