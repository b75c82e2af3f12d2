/*
 * Carries a broadcast frame from the server to a client for speaker playback, prefixed with a
 * session id and a sequence number. The audio part uses the writeAudio/readPackets layout of
 * AudioFrameC2S, so the same codec and channel checks apply on decode. handle passes the frame to
 * SpeakerPlayback.enqueue only on the client distribution.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.SpeakerPlayback;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One received broadcast frame (server to client, to be played back on speakers). See
 * {@link AudioFrameC2S} for the codec packet layout.
 */
public record AudioFrameS2C(int session, int sequence, int codec, int channelCount, byte[][] packets) {

    public static void encode(AudioFrameS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.session);
        // Field order must match decode: session first, then a fixed four-byte sequence, then the
        // shared audio header and packets.
        buf.writeInt(msg.sequence);
        AudioFrameC2S.writeAudio(buf, msg.codec, msg.channelCount, msg.packets);
    }

    public static AudioFrameS2C decode(FriendlyByteBuf buf) {
        int session = buf.m_130242_();
        int sequence = buf.readInt();
        int codec = buf.readUnsignedByte();
        int channelCount = buf.readUnsignedByte();
        return new AudioFrameS2C(session, sequence, codec, channelCount,
                AudioFrameC2S.readPackets(buf, codec, channelCount));
    }

    public static void handle(AudioFrameS2C msg, Supplier<NetworkEvent.Context> ctx) {
        // No enqueueWork is used here, so enqueue runs in whatever thread invoked this handler.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpeakerPlayback.enqueue(msg));
        ctx.get().setPacketHandled(true);
    }
}
