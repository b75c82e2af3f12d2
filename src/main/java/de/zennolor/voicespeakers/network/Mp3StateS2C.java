/*
 * Carries one entity's MP3 player state from the server to the client. encode writes the record's
 * fields and decode reads them back in the same order. handle queues ClientMp3.set on the work
 * queue and runs it only on the client dist.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientMp3;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record Mp3StateS2C(int entityId, boolean active, boolean headphones, int volume, int range) {

    public static void encode(Mp3StateS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.entityId);
        buf.writeBoolean(msg.active);
        buf.writeBoolean(msg.headphones);
        // Volume and range each go out as a single signed byte, so only values from -128 to 127
        // arrive unchanged; a volume of 200 would read back as -56.
        buf.writeByte(msg.volume);
        buf.writeByte(msg.range);
    }

    public static Mp3StateS2C decode(FriendlyByteBuf buf) {
        return new Mp3StateS2C(buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
            buf.readByte(), buf.readByte());
    }

    public static void handle(Mp3StateS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientMp3.set(msg)));
        context.setPacketHandled(true);
    }
}
