/*
 * Applies one settings change to many speakers from a single client message. The client sends
 * positions through Net, then the change mask, the values and the mode ordinal. On the server work
 * queue, handle checks range and edit rights for each speaker and applies only the masked fields.
 * At the end it tells the player how many speakers were refused.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerMode;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Bulk settings change: one message for any number of selected speakers.
 * The {@code changed} bitmask says which fields to apply; untouched
 * fields keep each speaker's current value. Owner-checked per speaker.
 */
public record SpeakerSettingsC2S(long[] positions,
                                 int changed,
                                 int volume,
                                 int range,
                                 SpeakerMode mode,
                                 int lowCut,
                                 int highCut) {

    /**
     * Bit flags for changed: CHANGED_VOLUME | CHANGED_MODE = 5 updates only volume and mode, and
     * CHANGED_ALL = 31 updates every field.
     */
    public static final int CHANGED_VOLUME = 1;
    public static final int CHANGED_RANGE = 2;
    public static final int CHANGED_MODE = 4;
    public static final int CHANGED_LOW_CUT = 8;
    public static final int CHANGED_HIGH_CUT = 16;
    public static final int CHANGED_ALL = CHANGED_VOLUME | CHANGED_RANGE | CHANGED_MODE
        | CHANGED_LOW_CUT | CHANGED_HIGH_CUT;

    public static void encode(SpeakerSettingsC2S msg, FriendlyByteBuf buf) {
        Net.writePositions(buf, msg.positions);
        buf.m_130130_(msg.changed);
        buf.m_130130_(msg.volume);
        buf.m_130130_(msg.range);
        buf.m_130130_(msg.mode.ordinal());
        buf.m_130130_(msg.lowCut);
        buf.m_130130_(msg.highCut);
    }

    public static SpeakerSettingsC2S decode(FriendlyByteBuf buf) {
        return new SpeakerSettingsC2S(Net.readPositions(buf), buf.m_130242_(),
            buf.m_130242_(), buf.m_130242_(), SpeakerMode.byOrdinal(buf.m_130242_()),
            buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SpeakerSettingsC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            ServerLevel level = player.m_284548_();
            int denied = 0;
            String deniedOwner = null;
            int mask = msg.changed;
            for (long raw : msg.positions) {
                BlockPos pos = BlockPos.m_122022_(raw);
                if (!Net.inEditRange(player, pos)) continue;
                // Out-of-range positions and blocks that are not speakers are skipped without
                // being counted as denied.
                if (!(level.m_7702_(pos) instanceof SpeakerBlockEntity speaker)) continue;
                if (speaker.canEdit(player)) {
                    // An unowned speaker is claimed by the first player whose edit is accepted,
                    // before the new settings are applied.
                    if (speaker.getOwner() == null) speaker.setOwner(player);
                    // Each field takes the message value when its bit is set and the speaker's
                    // current value otherwise, so all five values always reach applySettings.
                    speaker.applySettings(
                        (mask & CHANGED_VOLUME) != 0 ? msg.volume : speaker.getVolume(),
                        (mask & CHANGED_RANGE) != 0 ? msg.range : speaker.getRange(),
                        (mask & CHANGED_MODE) != 0 ? msg.mode : speaker.getMode(),
                        (mask & CHANGED_LOW_CUT) != 0 ? msg.lowCut : speaker.getLowCut(),
                        (mask & CHANGED_HIGH_CUT) != 0 ? msg.highCut : speaker.getHighCut());
                } else {
                    denied++;
                    // Only the last refused speaker's owner name is kept, and it is shown only
                    // when a single speaker was sent.
                    deniedOwner = speaker.getOwnerName();
                }
            }
            // The total is the number of positions sent, including silently skipped ones, so the
            // message naming the owner appears only when exactly one position was sent and it was
            // refused.
            Net.reportSkipped(player, denied, msg.positions.length, deniedOwner, "speaker");
        });
        context.setPacketHandled(true);
    }
}
