/*
 * Sends a client's beat analysis to the server: beat and kick flags with counters, coarse level
 * values, a tempo and eight spectrum bands. decode clamps the four level fields to 0..15. handle
 * passes the record to BeatManager.onBeatInfo on the server thread through enqueueWork, and only
 * when a sender exists.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.BeatManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The local player's beat analysis (client to server). The server hands it to the
 * {@link BeatManager}.
 */
public record BeatInfoC2S(boolean beat, int counter, boolean kick, int kickCounter,
                          int kickStrength, int lows, int mids, int highs, int energy,
                          float bpm, int[] bands) {

    /** Number of spectrum bands carried over. */
    public static final int BANDS = 8;

    public static void encode(BeatInfoC2S msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.beat);
        buf.m_130130_(msg.counter);
        buf.writeBoolean(msg.kick);
        buf.m_130130_(msg.kickCounter);
        // writeByte keeps only the low eight bits, so these values must fit a byte; decode reads
        // them back signed and clamps lows through energy, but not kickStrength.
        buf.writeByte(msg.kickStrength);
        buf.writeByte(msg.lows);
        buf.writeByte(msg.mids);
        buf.writeByte(msg.highs);
        buf.writeByte(msg.energy);
        // The tempo travels in tenths as a short: 128.35 becomes 1284 and decodes as 128.4, while
        // tempos beyond 3276.7 do not survive the 16-bit round trip.
        buf.writeShort(Math.round(msg.bpm * 10f));
        for (int i = 0; i < BANDS; i++) {
            // Exactly BANDS bytes are always written, with a shorter array padded by 0 and extra
            // entries dropped, so the reader can use a fixed count.
            buf.writeByte(i < msg.bands.length ? msg.bands[i] : 0);
        }
    }

    public static BeatInfoC2S decode(FriendlyByteBuf buf) {
        boolean beat = buf.readBoolean();
        int counter = buf.m_130242_();
        boolean kick = buf.readBoolean();
        int kickCounter = buf.m_130242_();
        // readByte is signed, so a sent 200 arrives as -56; the four clamped fields then become 0,
        // while kickStrength keeps the negative value.
        int kickStrength = buf.readByte();
        int lows = buf.readByte();
        int mids = buf.readByte();
        int highs = buf.readByte();
        int energy = buf.readByte();
        float bpm = buf.readShort() / 10f;
        int[] bands = new int[BANDS];
        for (int i = 0; i < BANDS; i++) {
            // Bands are read unsigned, giving 0..255 per band.
            bands[i] = buf.readUnsignedByte();
        }
        return new BeatInfoC2S(beat, counter, kick, kickCounter, kickStrength,
                clamp15(lows), clamp15(mids), clamp15(highs), clamp15(energy), bpm, bands);
    }

    private static int clamp15(int v) {
        // Example: -56 becomes 0, 20 becomes 15, and 7 stays 7.
        return Math.max(0, Math.min(15, v));
    }

    public static void handle(BeatInfoC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                BeatManager.onBeatInfo(player, msg);
            }
        });
        context.setPacketHandled(true);
    }
}
