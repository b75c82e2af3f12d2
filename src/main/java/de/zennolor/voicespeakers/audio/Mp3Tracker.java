/*
 * Each server tick rebuilds the table of held MP3 settings and derives an Mp3StateS2C for every
 * online player, sending it to that player and everyone tracking them only when it differs from
 * the last one sent. LAST keeps that last-sent state per UUID, and onStartTracking reads it to
 * bring a late viewer up to date. held() reflects only the most recent tick. onLogout and clear
 * drop per-player or all state, so a returning player is treated as unseen.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.Mp3StateS2C;
import de.zennolor.voicespeakers.network.Net;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server: watches every player's held MP3 player ({@link Mp3Settings#held}), broadcasts
 * changes to the players tracking them (and themselves), and remembers each player's
 * held settings for lookup by UUID.
 */
public final class Mp3Tracker {

    private static final Map<UUID, Mp3StateS2C> LAST = new HashMap<>();
    /** Held settings per player, rebuilt on each tick. */
    private static final Map<UUID, Mp3Settings> HELD = new HashMap<>();

    private Mp3Tracker() {}

    public static void tick(MinecraftServer server) {
        // Rebuilt from scratch, so a player who stopped holding an MP3 player disappears from
        // held().
        HELD.clear();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Mp3Settings mp3 = Mp3Settings.held(player);
            if (mp3 != null) HELD.put(player.m_20148_(), mp3);

            Mp3StateS2C now = mp3 == null
                    ? new Mp3StateS2C(player.m_19879_(), false, false, 0, 0)
                    : new Mp3StateS2C(player.m_19879_(), true, mp3.headphones(), mp3.volume(), mp3.range());

            Mp3StateS2C before = LAST.get(player.m_20148_());
            // An unseen player is only announced when active; after that every change, including
            // switching off, is sent and remembered.
            if (before == null ? now.active() : !before.equals(now)) {
                LAST.put(player.m_20148_(), now);
                Net.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), now);
            }
        }
    }

    /** Held settings for a player as of the last tick, or null. */
    @Nullable
    public static Mp3Settings held(UUID player) {
        return HELD.get(player);
    }

    /** Bring a newly-entering tracker up to date about this player. */
    public static void onStartTracking(ServerPlayer viewer, ServerPlayer target) {
        Mp3StateS2C state = LAST.get(target.m_20148_());
        if (state != null && state.active()) {
            Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), state);
        }
    }

    public static void onLogout(UUID id) {
        LAST.remove(id);
        HELD.remove(id);
    }

    public static void clear() {
        LAST.clear();
        HELD.clear();
    }
}
