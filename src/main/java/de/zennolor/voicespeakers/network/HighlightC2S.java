/*
 * Turns highlighting of block positions on or off for the sending player's level. On the client,
 * send splits large position sets into several packets. On the server, only positions within
 * RANGE_SQR of the player are kept before they are handed to HighlightStore.set.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.HighlightStore;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: turns the highlight of the given block positions on or off.
 */
public record HighlightC2S(long[] positions, boolean on) {

    /**
     * This is the number of positions per packet; for example, 7000 keys go out as three packets
     * of 3000, 3000 and 1000.
     */
    public static final int CHUNK = 3000;
    /**
     * This is compared against a squared distance, so it corresponds to a radius of 160 blocks.
     */
    private static final double RANGE_SQR = 160.0 * 160.0;

    /** Sends large sets as several packets rather than growing one frame. */
    public static void send(long[] keys, boolean on) {
        // An empty array sends no packet at all, because the loop body never runs.
        for (int start = 0; start < keys.length; start += CHUNK) {
            Net.CHANNEL.sendToServer(new HighlightC2S(
                    Arrays.copyOfRange(keys, start, Math.min(keys.length, start + CHUNK)), on));
        }
    }

    public static void encode(HighlightC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        buf.writeBoolean(msg.on);
    }

    public static HighlightC2S decode(FriendlyByteBuf buf) {
        return new HighlightC2S(Net.readPositions(buf), buf.readBoolean());
    }

    public static void handle(HighlightC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Only positions within range of the player are passed on.
            long[] near = Arrays.stream(msg.positions)
                    .filter(k -> player.m_20238_(Vec3.m_82512_(
                            BlockPos.m_122022_(k))) <= RANGE_SQR)
                    .toArray();
            // This is called even when every position was filtered out, in which case it gets an
            // empty array.
            HighlightStore.set(player.m_284548_(), near, msg.on);
        });
        context.setPacketHandled(true);
    }
}
