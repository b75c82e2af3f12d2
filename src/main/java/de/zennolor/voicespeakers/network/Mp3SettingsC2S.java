/*
 * Writes a changed set of MP3 player settings onto the item in the sender's given hand. encode and
 * decode must keep the same order: hand, two flags, volume and range, the channel flag, the
 * channel text capped at 128, and then two more flags. The server writes the settings only if the
 * stack in that hand is an MP3; otherwise the packet is ignored.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.item.Mp3Settings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: settings of the held MP3 player have been changed. */
public record Mp3SettingsC2S(InteractionHand hand, Mp3Settings settings) {

    public static void encode(Mp3SettingsC2S msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.writeBoolean(msg.settings.on());
        buf.writeBoolean(msg.settings.headphones());
        // volume and range reach write exactly as decoded, because this handler does no clamping.
        buf.m_130130_(msg.settings.volume());
        buf.m_130130_(msg.settings.range());
        buf.writeBoolean(msg.settings.channelEnabled());
        // The cap of 128 must match the one used in decode.
        buf.m_130072_(msg.settings.channel(), 128);
        buf.writeBoolean(msg.settings.noiseCancelling());
        buf.writeBoolean(msg.settings.hearVoices());
    }

    public static Mp3SettingsC2S decode(FriendlyByteBuf buf) {
        InteractionHand hand = buf.m_130066_(InteractionHand.class);
        // The reads run in argument order, so this constructor call must list the fields in the
        // same order that encode writes them.
        return new Mp3SettingsC2S(hand, new Mp3Settings(buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130136_(128),
                buf.readBoolean(), buf.readBoolean()));
    }

    public static void handle(Mp3SettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The stack is looked up when the queued work runs, so the settings go to whatever the
            // player holds in that hand at that moment.
            ItemStack stack = player.m_21120_(msg.hand);
            if (Mp3Settings.isMp3(stack)) msg.settings.write(stack);
        });
        context.setPacketHandled(true);
    }
}
