/*
 * Applies one set of party light settings to every listed light that the sending player may edit.
 * Positions go through Net, enum fields travel as ordinals and the rest as plain values, and
 * decode reads them back in the same order. On the server work queue, handle updates each accepted
 * light and then passes the changed ones to LightPresets.remember.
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
 * Bulk settings change for the listed party lights.
 */
public record PartyLightSettingsC2S(long[] positions, PartyLightBlockEntity.Mode mode,
                                    int color1, int color2, boolean emitLight,
                                    boolean beam, PartyLightBlockEntity.Movement movement,
                                    PartyLightBlockEntity.Source source,
                                    boolean idleGlow, boolean mirror) {

    public static void encode(PartyLightSettingsC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        // Enums cross as ordinals and are rebuilt with byOrdinal, so both ends must declare the
        // constants of Mode, Movement and Source in the same order.
        buf.m_130130_(msg.mode.ordinal());
        buf.writeInt(msg.color1);
        buf.writeInt(msg.color2);
        buf.writeBoolean(msg.emitLight);
        buf.writeBoolean(msg.beam);
        buf.m_130130_(msg.movement.ordinal());
        buf.m_130130_(msg.source.ordinal());
        buf.writeBoolean(msg.idleGlow);
        buf.writeBoolean(msg.mirror);
    }

    public static PartyLightSettingsC2S decode(FriendlyByteBuf buf) {
        return new PartyLightSettingsC2S(Net.readPositions(buf),
            PartyLightBlockEntity.Mode.byOrdinal(buf.m_130242_()),
            buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(),
            PartyLightBlockEntity.Movement.byOrdinal(buf.m_130242_()),
            PartyLightBlockEntity.Source.byOrdinal(buf.m_130242_()),
            buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(PartyLightSettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender leaves no player to check permissions against, so the message is
            // dropped.
            if (player == null) return;
            ServerLevel level = player.m_284548_();
            List<PartyLightBlockEntity> changedLights = new ArrayList<>();
            for (long raw : msg.positions) {
                BlockPos pos = BlockPos.m_122022_(raw);
                // A position must pass both the range test and the level's own check for this
                // player. Failures are skipped silently, with no count or message to the player,
                // unlike the speaker handler.
                if (!Net.inEditRange(player, pos)) continue;
                if (!level.m_7966_(player, pos)) continue;
                if (level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                    // Idle glow and mirror are set on their own before applySettings, which takes
                    // the other seven fields together.
                    light.setIdleGlow(msg.idleGlow);
                    light.setMirror(msg.mirror);
                    light.applySettings(msg.mode, msg.color1, msg.color2, msg.emitLight,
                        msg.beam, msg.movement, msg.source);
                    changedLights.add(light);
                }
            }
            // Called once after the loop with every light that was actually changed, even when the
            // list is empty because nothing passed the checks.
            LightPresets.remember(level, changedLights);
        });
        context.setPacketHandled(true);
    }
}
