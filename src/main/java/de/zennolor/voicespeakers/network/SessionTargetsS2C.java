/*
 * Carries, for one broadcast session, the speaker positions and MP3 player ids a client should
 * play it through, plus a headphone flag. encode writes a count before each list, and decode
 * rejects any count outside 0..MAX. handle passes the fields to SpeakerPlayback.setTargets only
 * when running on the client.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.SpeakerPlayback;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tells one client the resolved speaker targets for one broadcast
 * session plus which MP3 players should also hear it.
 */
public record SessionTargetsS2C(int session, long[] speakers, int[] portables, boolean headphones) {

    // Upper bound to avoid giant allocations from malformed packets.
    private static final int MAX = 4096;

    /** True if {@code other} carries the same targets and headphone flag. */
    public boolean sameAs(@Nullable SessionTargetsS2C other) {
        // The session number is not compared, and Arrays.equals is order-sensitive, so the same
        // speakers listed in a different order count as different.
        return other != null && other.headphones == headphones
            && Arrays.equals(other.speakers, speakers)
            && Arrays.equals(other.portables, portables);
    }

    public static void encode(SessionTargetsS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.session);
        // Each list must hold at most MAX entries, because decode throws on a larger count; the
        // length itself is not capped here.
        buf.m_130130_(msg.speakers.length);
        for (long pos : msg.speakers) {
            buf.writeLong(pos);
        }
        buf.m_130130_(msg.portables.length);
        for (int id : msg.portables) {
            buf.m_130130_(id);
        }
        buf.writeBoolean(msg.headphones);
    }

    public static SessionTargetsS2C decode(FriendlyByteBuf buf) {
        int session = buf.m_130242_();
        int speakerCount = buf.m_130242_();
        // A bad count fails the whole decode with an exception instead of being clamped as in
        // Net.readPositions; 5000 speakers throws before any array is allocated.
        if (speakerCount < 0 || speakerCount > MAX) {
            throw new IllegalArgumentException("Too many speakers: " + speakerCount);
        }
        long[] speakers = new long[speakerCount];
        for (int i = 0; i < speakerCount; i++) {
            speakers[i] = buf.readLong();
        }
        int portableCount = buf.m_130242_();
        if (portableCount < 0 || portableCount > MAX) {
            throw new IllegalArgumentException("Too many MP3 players: " + portableCount);
        }
        int[] portables = new int[portableCount];
        for (int i = 0; i < portableCount; i++) {
            portables[i] = buf.m_130242_();
        }
        return new SessionTargetsS2C(session, speakers, portables, buf.readBoolean());
    }

    public static void handle(SessionTargetsS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // Unlike the other handlers in this package, setTargets is called directly instead of
        // through enqueueWork.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> SpeakerPlayback.setTargets(msg.session, msg.speakers,
                msg.portables, msg.headphones));
        ctx.get().setPacketHandled(true);
    }
}
