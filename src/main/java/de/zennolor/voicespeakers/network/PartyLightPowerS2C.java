/*
 * Sends the client one power byte and one steps byte for each listed light position, held as three
 * parallel arrays in which entry i of each belongs together. Entries travel as a count followed by
 * interleaved triples. handle passes the rebuilt arrays to ClientHooks.applyLightPower on the
 * client's work queue.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Per light block its power and steps, applied on the client.
 */
public record PartyLightPowerS2C(long[] positions, byte[] power, byte[] steps) {

    private static final int MAX = 4096;

    public static void encode(PartyLightPowerS2C msg, FriendlyByteBuf buf) {
        // The count is the shortest of the three arrays, capped at MAX, so no index runs past any
        // array; lengths of 5000, 5000 and 4999 send 4096 entries.
        int n = Math.min(Math.min(msg.positions.length,
            Math.min(msg.power.length, msg.steps.length)), MAX);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(msg.positions[i]);
            buf.writeByte(msg.power[i]);
            buf.writeByte(msg.steps[i]);
        }
    }

    public static PartyLightPowerS2C decode(FriendlyByteBuf buf) {
        // Capping the decoded count stops a bad length from allocating more than 4096 entries per
        // array.
        int n = Math.min(buf.m_130242_(), MAX);
        long[] positions = new long[n];
        byte[] power = new byte[n];
        byte[] steps = new byte[n];
        for (int i = 0; i < n; i++) {
            positions[i] = buf.readLong();
            power[i] = buf.readByte();
            steps[i] = buf.readByte();
        }
        return new PartyLightPowerS2C(positions, power, steps);
    }

    public static void handle(PartyLightPowerS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientHooks.applyLightPower(msg.positions, msg.power, msg.steps)));
        context.setPacketHandled(true);
    }
}
