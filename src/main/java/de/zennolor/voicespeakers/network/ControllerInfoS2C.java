/*
 * Sends a client the full state of a speaker controller: channel, whether a password is set, owner
 * and edit rights, a conflict flag, linked speaker positions, counts of translators and lights, a
 * lightController byte, and the named groups with their members. encode and decode walk the fields
 * in the same order, writing each group as a name followed by its position list. handle passes the
 * result to ClientHooks.onControllerInfo on the client through enqueueWork.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.client.ClientHooks;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a speaker controller's full configuration.
 */
public record ControllerInfoS2C(BlockPos pos, boolean open, String channel,
                                boolean hasPassword, String ownerName, boolean canEdit,
                                boolean conflict, long[] speakers, int translators,
                                int lights, int lightController, String[] groupNames,
                                long[][] groupMembers) {

    /**
     * One bound shared by the channel, owner and group names on both sides.
     */
    private static final int MAX_TEXT = 128;

    public static void encode(ControllerInfoS2C msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.writeBoolean(msg.open);
        buf.m_130072_(msg.channel, MAX_TEXT);
        buf.writeBoolean(msg.hasPassword);
        buf.m_130072_(msg.ownerName, MAX_TEXT);
        buf.writeBoolean(msg.canEdit);
        buf.writeBoolean(msg.conflict);
        Net.writePositions(buf, msg.speakers);
        buf.m_130130_(msg.translators);
        buf.m_130130_(msg.lights);
        // lightController travels as a single byte and decode reads it signed, so only values in
        // -128..127 arrive unchanged.
        buf.writeByte(msg.lightController);
        // The group count comes first and each name is followed directly by its members, so
        // groupNames and groupMembers must have the same length.
        buf.m_130130_(msg.groupNames.length);
        for (int g = 0; g < msg.groupNames.length; g++) {
            buf.m_130072_(msg.groupNames[g], MAX_TEXT);
            Net.writePositions(buf, msg.groupMembers[g]);
        }
    }

    public static ControllerInfoS2C decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean open = buf.readBoolean();
        String channel = buf.m_130136_(MAX_TEXT);
        boolean hasPassword = buf.readBoolean();
        String ownerName = buf.m_130136_(MAX_TEXT);
        boolean canEdit = buf.readBoolean();
        boolean conflict = buf.readBoolean();
        long[] speakers = Net.readPositions(buf);
        int translators = buf.m_130242_();
        int lights = buf.m_130242_();
        int lightController = buf.readByte();
        // The count is capped at 64 before the arrays are allocated, which limits what the client
        // builds.
        int groups = Math.min(buf.m_130242_(), 64);
        String[] names = new String[groups];
        long[][] groupMembers = new long[groups][];
        for (int g = 0; g < groups; g++) {
            names[g] = buf.m_130136_(MAX_TEXT);
            groupMembers[g] = Net.readPositions(buf);
        }
        return new ControllerInfoS2C(pos, open, channel, hasPassword, ownerName, canEdit, conflict,
                speakers, translators, lights, lightController, names, groupMembers);
    }

    public static void handle(ControllerInfoS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHooks.onControllerInfo(msg)));
        context.setPacketHandled(true);
    }
}
