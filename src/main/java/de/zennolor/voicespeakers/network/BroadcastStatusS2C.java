/*
 * Reports to a client whether voice chat is ready, whether it is broadcasting and to how many
 * targets, an error text, whether this answers a start request, an active count and a list of
 * channel names. The channel list is capped at MAX_CHANNELS on both sides. handle passes the
 * decoded record to ClientBroadcast.onStatus on the client through enqueueWork.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientBroadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: voicechat status and broadcast status.
 */
public record BroadcastStatusS2C(boolean voicechatReady, boolean broadcasting, int targets,
                                 String error, boolean startReply, int activeCount,
                                 List<String> channels) {

    /**
     * Caps the channel names per status, so extra channels are left out of the status rather than
     * making the packet fail.
     */
    private static final int MAX_CHANNELS = 64;

    public static void encode(BroadcastStatusS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.voicechatReady);
        buf.writeBoolean(msg.broadcasting);
        buf.m_130130_(msg.targets);
        // The error text has a larger bound (256) than the channel names (64); decode uses the
        // same bounds.
        buf.m_130072_(msg.error, 256);
        buf.writeBoolean(msg.startReply);
        buf.m_130130_(msg.activeCount);
        // The count is written first so decode knows how many names follow; with 100 channels it
        // writes 64 and sends the first 64 list entries in order.
        int count = Math.min(msg.channels.size(), MAX_CHANNELS);
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            buf.m_130072_(msg.channels.get(i), 64);
        }
    }

    public static BroadcastStatusS2C decode(FriendlyByteBuf buf) {
        boolean ready = buf.readBoolean();
        boolean broadcasting = buf.readBoolean();
        int targets = buf.m_130242_();
        String error = buf.m_130136_(256);
        boolean startReply = buf.readBoolean();
        int active = buf.m_130242_();
        // Capping on read as well keeps the list allocation at 64 entries whatever count arrives.
        int count = Math.min(buf.m_130242_(), MAX_CHANNELS);
        List<String> channels = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            channels.add(buf.m_130136_(64));
        }
        return new BroadcastStatusS2C(ready, broadcasting, targets, error, startReply, active,
                channels);
    }

    public static void handle(BroadcastStatusS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBroadcast.onStatus(msg)));
        context.setPacketHandled(true);
    }
}
