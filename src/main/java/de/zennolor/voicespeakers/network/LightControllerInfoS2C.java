/*
 * Sends a Light Controller's full control state from the server to the client and passes it to
 * ClientHooks.onLightControllerInfo. encode and decode go through the same field order: position,
 * two flags, the state byte, channel and owner, the light and translator lists, the groups, and
 * two NBT tags. The groups are sent as a count followed by pairs of a name and a member list.
 * handle runs the hook only on the client distribution.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the full control state of a Light Controller - the
 * configured groups (as position lists) and the ownership info.
 */
public record LightControllerInfoS2C(
        BlockPos pos, boolean open, boolean canEdit, int networkState,
        String channel, String ownerName,
        long[] lights, long[] translators,
        String[] groupNames, long[][] groupMembers,
        CompoundTag analysis, CompoundTag presets) {

    private static final int MAX_TEXT = 128;

    public static void encode(LightControllerInfoS2C msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.open);
        buf.writeBoolean(msg.canEdit);
        // networkState is sent as one byte, so only its low 8 bits survive; decode reads it back
        // signed, so 200 arrives as -56.
        buf.writeByte(msg.networkState);
        buf.m_130072_(msg.channel, MAX_TEXT);
        buf.m_130072_(msg.ownerName, MAX_TEXT);
        Net.writePositions(buf, msg.lights);
        Net.writePositions(buf, msg.translators);
        // groupMembers must be at least as long as groupNames, because the member lists are
        // indexed by the name loop.
        buf.m_130130_(msg.groupNames.length);
        for (int i = 0; i < msg.groupNames.length; i++) {
            buf.m_130072_(msg.groupNames[i], MAX_TEXT);
            Net.writePositions(buf, msg.groupMembers[i]);
        }
        buf.m_130079_(msg.analysis);
        buf.m_130079_(msg.presets);
    }

    public static LightControllerInfoS2C decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean open = buf.readBoolean();
        boolean canEdit = buf.readBoolean();
        int state = buf.readByte();
        String channel = buf.m_130136_(MAX_TEXT);
        String owner = buf.m_130136_(MAX_TEXT);
        long[] lights = Net.readPositions(buf);
        long[] translators = Net.readPositions(buf);
        // The group count is capped at 64 before the arrays are allocated; if the sender wrote
        // more groups, the extra ones stay unread in the buffer.
        int count = Math.min(buf.m_130242_(), 64);
        String[] names = new String[count];
        long[][] members = new long[count][];
        for (int i = 0; i < count; i++) {
            names[i] = buf.m_130136_(MAX_TEXT);
            members[i] = Net.readPositions(buf);
        }
        CompoundTag analysis = buf.m_130260_();
        CompoundTag presets = buf.m_130260_();
        // Missing tags become empty ones, so client code never sees a null analysis or presets
        // tag.
        return new LightControllerInfoS2C(pos, open, canEdit, state, channel, owner,
                lights, translators, names, members,
                analysis == null ? new CompoundTag() : analysis,
                presets == null ? new CompoundTag() : presets);
    }

    public static void handle(LightControllerInfoS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // DistExecutor keeps the client-only hook from being reached on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHooks.onLightControllerInfo(msg)));
        context.setPacketHandled(true);
    }
}
