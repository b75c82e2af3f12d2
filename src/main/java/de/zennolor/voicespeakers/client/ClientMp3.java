/*
 * Keeps each player's MP3 state on the client for other code to read. The local player's state is
 * rebuilt every tick from the held stack, while other players' states come from server messages
 * keyed by entity id. of picks between these two sources, and clear resets both.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.network.Mp3StateS2C;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** Mirrors the MP3 state of players on the client. Own state comes from the held stack,
 * everyone else's from {@link Mp3StateS2C} messages. */
public final class ClientMp3
{
    public record State(boolean headphones, int volume, int range) {}

    /**
     * Holds only other players, keyed by entity id; a concurrent map because it may be read off
     * the tick thread.
     */
    private static final Map<Integer, State> OTHERS = new ConcurrentHashMap<>();
    /** Volatile: written by tick, may be read from other threads. */
    private static volatile @Nullable Mp3Settings ownSettings;
    private static volatile @Nullable State own;

    private ClientMp3() {}

    public static void set(Mp3StateS2C msg)
    {
        // An inactive message removes the entry, so only players with an active MP3 have state
        // here.
        if (msg.active()) OTHERS.put(msg.entityId(), new State(msg.headphones(), msg.volume(), msg.range()));
        else OTHERS.remove(msg.entityId());
    }

    public static void tick(Minecraft mc)
    {
        Mp3Settings settings = mc.f_91074_ == null ? null : Mp3Settings.held(mc.f_91074_);
        ownSettings = settings;
        // Null when there is no player or nothing is held, so own always matches ownSettings from
        // the same tick.
        own = settings == null ? null : new State(settings.headphones(), settings.volume(), settings.range());
    }

    /** The local player's current MP3 settings, or null if not holding one. */
    public static @Nullable Mp3Settings ownSettings() { return ownSettings; }

    public static @Nullable State of(Player player)
    {
        // An identity check against the local player; the local state is never stored in OTHERS.
        if (player == Minecraft.m_91087_().f_91074_) return own;
        return OTHERS.get(player.m_19879_());
    }

    public static void clear()
    {
        OTHERS.clear();
        ownSettings = null;
        own = null;
    }
}
