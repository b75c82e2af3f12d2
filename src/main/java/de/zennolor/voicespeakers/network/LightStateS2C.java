/*
 * Delivers a running Light Controller's live analysis values to the client. There handle stores
 * them in LightStateCache, keyed by a long derived from the controller's position.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.LightStateCache;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the currently analyzed live state of a running Light
 * Controller.
 */
public record LightStateS2C(BlockPos pos, int beatCount, int kickCount, int kickStrength,
                            int lows, int mids, int highs, int energy,
                            float bpm, int flags) {

    public static void encode(LightStateS2C msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130130_(msg.beatCount);
        buf.m_130130_(msg.kickCount);
        // These five levels are sent as single bytes, so only values within a byte survive the
        // round trip; decode reads them signed, so 200 comes back as -56.
        buf.writeByte(msg.kickStrength);
        buf.writeByte(msg.lows);
        buf.writeByte(msg.mids);
        buf.writeByte(msg.highs);
        buf.writeByte(msg.energy);
        // bpm is sent in tenths as a short, so 128.36 becomes 1284 and decodes to 128.4; values
        // above 3276.7 do not survive the round trip.
        buf.writeShort(Math.round(msg.bpm * 10));
        buf.writeByte(msg.flags);
    }

    public static LightStateS2C decode(FriendlyByteBuf buf) {
        // flags is read unsigned, unlike the other bytes, so all 8 bits come back as 0..255.
        return new LightStateS2C(buf.m_130135_(),
                buf.m_130242_(), buf.m_130242_(), buf.readByte(),
                buf.readByte(), buf.readByte(), buf.readByte(), buf.readByte(),
                buf.readShort() / 10f, buf.readUnsignedByte());
    }

    public static void handle(LightStateS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> LightStateCache.update(msg.pos.m_121878_(),
                msg.beatCount, msg.kickCount, msg.kickStrength, msg.lows,
                msg.mids, msg.highs, msg.energy, msg.bpm, msg.flags));
        context.setPacketHandled(true);
    }
}
