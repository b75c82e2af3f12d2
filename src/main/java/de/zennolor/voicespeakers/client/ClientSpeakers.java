/*
 * Registry of speaker block entities on the client, which add and remove keep up to date by
 * position. all returns the map's live values.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.block.SpeakerBlockEntity;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** Speaker block entities known on the client, keyed by position. */
public final class ClientSpeakers
{
    private static final Map<BlockPos, SpeakerBlockEntity> SPEAKERS = new ConcurrentHashMap<>();

    private ClientSpeakers() {}

    public static void add(SpeakerBlockEntity be)
    {
        SPEAKERS.put(be.m_58899_().m_7949_(), be);
    }

    public static void remove(SpeakerBlockEntity be)
    {
        // Removes only when this exact entity is still stored, so removing a stale entity does not
        // evict a newer one at the same position.
        SPEAKERS.remove(be.m_58899_(), be);
    }

    public static Collection<SpeakerBlockEntity> all()
    {
        // A live view: later adds and removes show through it, and iterating it never throws on
        // concurrent change.
        return SPEAKERS.values();
    }

    public static void clear()
    {
        SPEAKERS.clear();
    }
}
