/*
 * Applies one set of translator settings, an output mode plus threshold, divider and delay, to
 * many positions at once. encode and decode use Net's position-list helpers and send the output as
 * its ordinal. On the server, handle runs through enqueueWork and checks each position for edit
 * range, a BeatDetectorBlockEntity and edit permission before calling applySettings. Positions
 * refused for permission are counted and reported once at the end through Net.reportSkipped.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Translator settings (output, threshold, divider, delay) for a set of positions.
 * Applied on the server side to every translator in range the player may edit.
 */
public record BeatSettingsC2S(long[] positions, BeatDetectorBlockEntity.Output output, int threshold,
                              int divider, int delay) {
    public static void encode(BeatSettingsC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        // The enum goes over the wire as its ordinal, so reordering Output constants changes what
        // the other side reads; decode maps it back with Output.byOrdinal.
        buf.m_130130_(msg.output.ordinal());
        buf.m_130130_(msg.threshold);
        buf.m_130130_(msg.divider);
        buf.m_130130_(msg.delay);
    }

    public static BeatSettingsC2S decode(FriendlyByteBuf buf) {
        return new BeatSettingsC2S(Net.readPositions(buf),
                BeatDetectorBlockEntity.Output.byOrdinal(buf.m_130242_()),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(BeatSettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            ServerLevel level = player.m_284548_();
            int skipped = 0;
            String deniedOwner = null;
            for (long raw : msg.positions) {
                BlockPos pos = BlockPos.m_122022_(raw);
                // Positions out of edit range or without a detector are skipped silently and are
                // not counted in skipped.
                if (!Net.inEditRange(player, pos)) {
                    continue;
                }
                BlockEntity entity = level.m_7702_(pos);
                if (!(entity instanceof BeatDetectorBlockEntity detector)) {
                    continue;
                }
                if (!detector.canEdit(player)) {
                    skipped++;
                    // Only the last refusing owner's name is kept, so with several refusing owners
                    // the report names just one.
                    deniedOwner = detector.getOwnerName();
                    continue;
                }
                if (detector.getOwner() == null) {
                    // An ownerless detector is claimed by the first player who edits it.
                    detector.setOwner(player);
                }
                detector.applySettings(msg.output, msg.threshold, msg.divider, msg.delay);
            }
            // msg.positions.length is the total, which also includes the silently skipped
            // positions.
            Net.reportSkipped(player, skipped, msg.positions.length, deniedOwner, "translator");
        });
        context.setPacketHandled(true);
    }
}
