/*
 * Engraves the sending player's profile name onto the MP3 item in the given hand, once per item.
 * The server looks up the stack in that hand and ignores anything that is not an MP3. It refuses
 * when the stack already carries an engraving; otherwise it engraves the name and confirms with a
 * message.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.item.Mp3PlayerItem;
import de.zennolor.voicespeakers.item.Mp3Settings;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: engrave the name of the holding player onto the MP3. */
public record Mp3EngraveC2S(InteractionHand hand) {

    public static void encode(Mp3EngraveC2S msg, FriendlyByteBuf buf) {
        // Only the hand is sent; the name is always taken on the server from the sender.
        buf.m_130068_(msg.hand);
    }

    public static Mp3EngraveC2S decode(FriendlyByteBuf buf) {
        return new Mp3EngraveC2S(buf.m_130066_(InteractionHand.class));
    }

    public static void handle(Mp3EngraveC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // The stack is looked up when the queued work runs, so it is whatever the player holds
            // at that moment.
            ItemStack stack = player.m_21120_(msg.hand);
            if (!Mp3Settings.isMp3(stack)) return;
            if (Mp3PlayerItem.engraving(stack) != null) return; // once and done
            Mp3PlayerItem.engrave(stack, player.m_36316_().getName());
            player.m_5661_(Component
                    .m_237113_("Engraved: " + player.m_36316_().getName()), true);
        });
        context.setPacketHandled(true);
    }
}
