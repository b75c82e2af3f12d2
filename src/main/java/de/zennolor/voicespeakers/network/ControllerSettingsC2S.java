/*
 * Carries a Controller's channel and password from the client to the server and applies them
 * there. encode and decode must stay in step: the position, then a presence flag and text for the
 * channel, then the same for the password, with each text capped at MAX_TEXT. handle runs on the
 * server's work queue and drops the packet unless there is a sender and the position, distance and
 * block-entity checks pass. It then applies settings only for players allowed to edit, and always
 * answers with fresh info.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.block.ControllerBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Client → server: channel settings from the Controller's screen. Only
 * players allowed to edit the controller may change them.
 */
public record ControllerSettingsC2S(BlockPos pos, @Nullable String channel, @Nullable String password) {

    private static final int MAX_TEXT = 128;
    /**
     * This value is compared against a squared distance, so 100 corresponds to a radius of 10
     * blocks.
     */
    private static final double RANGE_SQR = 100; // 10 blocks - screen range

    public static void encode(ControllerSettingsC2S msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        // A flag comes before each nullable string so decode can tell null from present; an empty
        // string still counts as present.
        buf.writeBoolean(msg.channel != null);
        if (msg.channel != null) buf.m_130072_(msg.channel, MAX_TEXT);
        buf.writeBoolean(msg.password != null);
        if (msg.password != null) buf.m_130072_(msg.password, MAX_TEXT);
    }

    public static ControllerSettingsC2S decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        String channel = buf.readBoolean() ? buf.m_130136_(MAX_TEXT) : null;
        String password = buf.readBoolean() ? buf.m_130136_(MAX_TEXT) : null;
        return new ControllerSettingsC2S(pos, channel, password);
    }

    public static void handle(ControllerSettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Each early return leaves the packet ignored, with no reply to the sender.
            if (player == null || !player.m_284548_().m_46749_(msg.pos)) return;
            if (player.m_20238_(Vec3.m_82512_(msg.pos)) > RANGE_SQR) return;
            if (!(player.m_284548_().m_7702_(msg.pos) instanceof ControllerBlockEntity controller)) return;
            // Only players allowed to edit may change the channel; the sender's
            // screen is synced either way.
            if (msg.channel != null) {
                if (controller.canEdit(player)) {
                    // The password travels with the channel, so a null password with a non-null
                    // channel is passed on as null.
                    controller.applySettings(msg.channel, msg.password);
                } else {
                    player.m_5661_(Component
                            .m_237113_("Only the owner can change this Controller"), true);
                }
            }
            // This runs even when nothing changed or editing was refused, so a packet with a null
            // channel acts as a plain refresh request.
            controller.sendInfo(player, false);
        });
        // The packet is marked handled at once; the queued lambda runs later on the server thread.
        context.setPacketHandled(true);
    }
}
