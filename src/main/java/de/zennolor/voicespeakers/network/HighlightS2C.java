/*
 * Tells the client which block positions of its level are highlighted. reset marks the full state
 * sent on login, which replaces the client's set; otherwise the positions are turned on or off as
 * on says. encode writes the two flags and then the position list through Net.writePositions, and
 * handle passes the message to ClientHooks.onHighlights on the client through enqueueWork.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: highlighted block positions turned on or off, or the full set.
 */
public record HighlightS2C(boolean reset, boolean on, long[] positions) {

    public static void encode(HighlightS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.reset);
        buf.writeBoolean(msg.on);
        Net.writePositions(buf, msg.positions);
    }

    public static HighlightS2C decode(FriendlyByteBuf buf) {
        return new HighlightS2C(buf.readBoolean(), buf.readBoolean(), Net.readPositions(buf));
    }

    public static void handle(HighlightS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHooks.onHighlights(msg)));
        context.setPacketHandled(true);
    }
}
