/*
 * Carries one microphone frame from a client to the server as a codec byte, a channel-count byte
 * and one packet per channel. encode delegates to writeAudio, and decode reads the two header
 * bytes and passes them to readPackets. AudioFrameS2C reuses both helpers, so both directions
 * share one layout. handle forwards the frame to BroadcastManager.onFrame only when the context
 * has a sending player.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.BroadcastManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * One mic frame (from client to server when broadcasting). Carries one codec
 * packet per channel, all travelling together in one message.
 */
public record AudioFrameC2S(int codec, int channelCount, byte[][] packets) {

    public static final int CODEC_VOICECHAT = 0;
    public static final int CODEC_HQ = 1;

    public static final int MAX_CHANNELS = 8;

    /**
     * Number of codec packets per frame: one per channel.
     */
    public static int packetCount(int codec, int channelCount) {
        // The codec argument is ignored, so both codecs yield exactly channelCount packets;
        // readPackets relies on this to size its array.
        return channelCount;
    }

    // Max payload per packet; bounds decoder allocation against malicious packets.
    static final int MAX_PACKET = 4000;

    public static void encode(AudioFrameC2S msg, FriendlyByteBuf buf) {
        writeAudio(buf, msg.codec, msg.channelCount, msg.packets);
    }

    public static AudioFrameC2S decode(FriendlyByteBuf buf) {
        int codec = buf.readUnsignedByte();
        int channelCount = buf.readUnsignedByte();
        return new AudioFrameC2S(codec, channelCount, readPackets(buf, codec, channelCount));
    }

    static void writeAudio(FriendlyByteBuf buf, int codec, int channelCount, byte[][] packets) {
        buf.writeByte(codec);
        buf.writeByte(channelCount);
        // No packet count is written; the reader derives it from channelCount, so packets.length
        // must equal channelCount or the stream falls out of step.
        for (byte[] p : packets) {
            buf.m_130087_(p);
        }
    }

    static byte[][] readPackets(FriendlyByteBuf buf, int codec, int channelCount) {
        // Both header values are checked before anything is allocated, so a frame with codec 2 or
        // a channel count of 0 or 9 makes decoding throw instead of producing an array.
        if (codec != CODEC_VOICECHAT && codec != CODEC_HQ) {
            throw new IllegalArgumentException("Unknown codec " + codec);
        }
        if (channelCount < 1 || channelCount > MAX_CHANNELS) {
            throw new IllegalArgumentException("Invalid channel count " + channelCount);
        }
        int n = packetCount(codec, channelCount);
        byte[][] packets = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Every packet is read with the same MAX_PACKET bound, so a frame of 8 channels can
            // hold at most 8 × 4000 payload bytes.
            packets[i] = buf.m_130101_(MAX_PACKET);
        }
        return packets;
    }

    public static void handle(AudioFrameC2S msg, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        // Frames without a sending player are dropped, but the packet is still marked handled
        // below; unlike the other client-to-server handlers here, onFrame is called directly
        // rather than through enqueueWork.
        if (sender != null) {
            BroadcastManager.onFrame(sender, msg);
        }
        ctx.get().setPacketHandled(true);
    }
}
