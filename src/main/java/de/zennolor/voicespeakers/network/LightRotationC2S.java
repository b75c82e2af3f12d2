/*
 * Sets the same x, y and z rotation on every party light in a list of positions sent by a client.
 * The positions travel through Net.writePositions and readPositions, followed by three floats. On
 * the server, a position is used only if it is in edit range, passes the level's check for the
 * player, and holds a PartyLightBlockEntity. The lights that are updated are then handed to
 * LightPresets.remember in one call.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.audio.LightPresets;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: sets one rotation on one or several lights.
 */
public record LightRotationC2S(long[] positions, float x, float y, float z) {

    public static void encode(LightRotationC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        // The floats are written raw, with no range check on either side, so any value sent
        // reaches setRotation unchanged.
        buf.writeFloat(msg.x);
        buf.writeFloat(msg.y);
        buf.writeFloat(msg.z);
    }

    public static LightRotationC2S decode(FriendlyByteBuf buf) {
        return new LightRotationC2S(Net.readPositions(buf),
                buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(LightRotationC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ServerLevel level = player.m_284548_();
            List<PartyLightBlockEntity> changedLights = new ArrayList<>();
            for (long key : msg.positions) {
                BlockPos pos = BlockPos.m_122022_(key);
                // Rejected positions are skipped one by one, so the others in the same packet
                // still rotate.
                if (!Net.inEditRange(player, pos) || !level.m_7966_(player, pos)) continue;
                // Unlike the fog handler, any party light type is accepted here.
                if (level.m_7702_(pos)
                        instanceof PartyLightBlockEntity light) {
                    light.setRotation(msg.x, msg.y, msg.z);
                    changedLights.add(light);
                }
            }
            // This runs even when the list is empty.
            LightPresets.remember(level, changedLights);
        });
        context.setPacketHandled(true);
    }
}
