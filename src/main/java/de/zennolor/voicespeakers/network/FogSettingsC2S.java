/*
 * Applies one set of fog settings to every fog machine in a list of positions sent by a client.
 * The positions travel through Net.writePositions and readPositions. The enums are sent as
 * ordinals and turned back with byOrdinal, and the two booleans come last, in the same order on
 * both sides. On the server, a position is used only if it is in edit range, passes the level's
 * check for the player, and holds a PartyLightBlockEntity whose type is fog. The machines that are
 * updated are then handed together to LightPresets.remember.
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

/** Client → server: kind/strength settings for one or several fog machines. */
public record FogSettingsC2S(long[] positions, PartyLightBlockEntity.FogMode mode,
                             int amount, PartyLightBlockEntity.Source source,
                             boolean idleFog, boolean enabled) {

    public static void encode(FogSettingsC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        // Ordinals tie the wire format to the declaration order, so reordering the FogMode or
        // Source constants changes what the other side reads.
        buf.m_130130_(msg.mode.ordinal());
        buf.m_130130_(msg.amount);
        buf.m_130130_(msg.source.ordinal());
        buf.writeBoolean(msg.idleFog);
        buf.writeBoolean(msg.enabled);
    }

    public static FogSettingsC2S decode(FriendlyByteBuf buf) {
        return new FogSettingsC2S(Net.readPositions(buf),
                PartyLightBlockEntity.FogMode.byOrdinal(buf.m_130242_()),
                buf.m_130242_(),
                PartyLightBlockEntity.Source.byOrdinal(buf.m_130242_()),
                buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(FogSettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ServerLevel level = player.m_284548_();
            List<PartyLightBlockEntity> changed = new ArrayList<>();
            for (long key : msg.positions) {
                BlockPos pos = BlockPos.m_122022_(key);
                // A rejected position is skipped rather than ending the loop, so the remaining
                // positions in the packet still apply.
                if (!Net.inEditRange(player, pos) || !level.m_7966_(player, pos)) continue;
                if (level.m_7702_(pos)
                        instanceof PartyLightBlockEntity machine && machine.type().isFog()) {
                    machine.setIdleGlow(msg.idleFog);
                    machine.setEnabled(msg.enabled);
                    // amount is passed on exactly as decoded; any limit on its range is left to
                    // applyFogSettings.
                    machine.applyFogSettings(msg.mode, msg.amount);
                    // The machine's own current mode, colours, light, beam and movement are
                    // applied again, so only the source changes.
                    machine.applySettings(machine.getMode(), machine.getColor1(),
                            machine.getColor2(), machine.emitsLight(), machine.hasBeam(),
                            machine.getMovement(), msg.source);
                    changed.add(machine);
                }
            }
            // This is called once with the whole batch, even when the list is empty because no
            // position passed the checks.
            LightPresets.remember(level, changed);
        });
        context.setPacketHandled(true);
    }
}
