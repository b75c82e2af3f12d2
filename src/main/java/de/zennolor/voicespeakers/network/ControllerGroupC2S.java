/*
 * Lets a client edit the named device groups of a speaker controller or light controller: create,
 * rename, delete, replace members, add or remove members, or sort linked devices into groups by
 * type. Factory methods build the messages, and add and remove split large member lists into
 * CHUNK-sized packets. On the server, handle checks position and distance, picks the DeviceGroups
 * and edit permission by block entity type, applies the action and sends refreshed info back with
 * sendInfo. groupByType uses kindOf to map each ungrouped linked device to a group named after its
 * type.
 */
package de.zennolor.voicespeakers.network;

import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.DeviceGroups;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Edits the device groups of a speaker controller or light controller.
 */
public record ControllerGroupC2S(BlockPos pos, Action action, int index, String name,
                                 long[] members) {

    private static final int MAX_TEXT = 128;
    /**
     * A squared distance so it compares directly with the player's squared distance; 100 means a
     * range of 10 blocks.
     */
    private static final double RANGE_SQR = 10.0 * 10.0;
    /** Members per packet; a large selection is split into several packets. */
    public static final int CHUNK = 3000;

    public enum Action { CREATE, RENAME, DELETE, SET_MEMBERS, ADD, REMOVE, GROUP_BY_TYPE }

    public static ControllerGroupC2S create(BlockPos pos, String name) {
        // CREATE uses index -1 and no members; handle passes the name and this empty array to
        // groups.create.
        return new ControllerGroupC2S(pos, Action.CREATE, -1, name, new long[0]);
    }

    public static ControllerGroupC2S rename(BlockPos pos, int index, String name) {
        return new ControllerGroupC2S(pos, Action.RENAME, index, name, new long[0]);
    }

    public static ControllerGroupC2S delete(BlockPos pos, int index, String name) {
        // Both index and name are sent; the server turns the pair into a group index with
        // groups.resolve.
        return new ControllerGroupC2S(pos, Action.DELETE, index, name, new long[0]);
    }

    public static ControllerGroupC2S groupByType(BlockPos pos) {
        return new ControllerGroupC2S(pos, Action.GROUP_BY_TYPE, -1, "", new long[0]);
    }

    /** Splits an addition into packets of {@link #CHUNK} members. */
    public static List<ControllerGroupC2S> add(BlockPos pos, int index, String name, long[] members) {
        List<ControllerGroupC2S> packets = new ArrayList<>();
        // An empty member array yields an empty list, so an empty addition sends no packet at all.
        for (int i = 0; i < members.length; i += CHUNK) {
            packets.add(new ControllerGroupC2S(pos, Action.ADD, index, name,
                    Arrays.copyOfRange(members, i, Math.min(members.length, i + CHUNK))));
        }
        return packets;
    }

    /** Splits a removal into packets of {@link #CHUNK} members. */
    public static List<ControllerGroupC2S> remove(BlockPos pos, long[] members) {
        List<ControllerGroupC2S> packets = new ArrayList<>();
        for (int i = 0; i < members.length; i += CHUNK) {
            // REMOVE carries no group index or name; handle passes only the members to
            // groups.remove.
            packets.add(new ControllerGroupC2S(pos, Action.REMOVE, -1, "",
                    Arrays.copyOfRange(members, i, Math.min(members.length, i + CHUNK))));
        }
        return packets;
    }

    public static void encode(ControllerGroupC2S msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.index);
        buf.m_130072_(msg.name, MAX_TEXT);
        // The member list goes last, after the bounded name; decode reads the fields in this same
        // order.
        Net.writePositions(buf, msg.members);
    }

    public static ControllerGroupC2S decode(FriendlyByteBuf buf) {
        return new ControllerGroupC2S(buf.m_130135_(), buf.m_130066_(Action.class),
                buf.m_130242_(), buf.m_130136_(MAX_TEXT), Net.readPositions(buf));
    }

    public static void handle(ControllerGroupC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // These checks run before the block entity is read: a missing sender, a position
            // failing the m_46749_ check or a player more than 10 blocks away makes the message do
            // nothing, without any reply.
            if (player == null || !player.m_284548_().m_46749_(msg.pos)
                    || player.m_20238_(Vec3.m_82512_(msg.pos)) > RANGE_SQR) {
                return;
            }
            BlockEntity entity = player.m_284548_().m_7702_(msg.pos);
            final DeviceGroups groups;
            final boolean canEdit;
            if (entity instanceof ControllerBlockEntity controller) {
                groups = controller.speakerGroups();
                canEdit = controller.canEdit(player);
            } else if (entity instanceof LightControllerBlockEntity lightController) {
                groups = lightController.groups();
                canEdit = lightController.canEdit(player);
            } else {
                return;
            }
            // A refused edit gets a message to the player and skips the sendInfo refresh at the
            // end.
            if (!canEdit) {
                player.m_5661_(Component.m_237113_("Only the owner can change this"), true);
                return;
            }
            switch (msg.action) {
                case CREATE -> groups.create(msg.name, msg.members);
                case RENAME -> groups.rename(msg.index, msg.name);
                case DELETE -> groups.delete(groups.resolve(msg.index, msg.name));
                case SET_MEMBERS -> {
                    // SET_MEMBERS replaces the content: the group's current members are removed,
                    // then the new ones are added at the same index; nothing happens when resolve
                    // returns a negative index.
                    int groupIndex = groups.resolve(msg.index, msg.name);
                    if (groupIndex >= 0) {
                        groups.remove(groups.members()[groupIndex]);
                        groups.add(groupIndex, msg.members);
                    }
                }
                case ADD -> groups.add(groups.resolve(msg.index, msg.name), msg.members);
                case REMOVE -> groups.remove(msg.members);
                case GROUP_BY_TYPE -> groupByType(player.m_284548_(), entity, groups);
            }
            // The updated state is sent back after every permitted action, even one that changed
            // nothing, so the client view stays in step.
            if (entity instanceof ControllerBlockEntity controllerEntity) {
                controllerEntity.sendInfo(player, false);
            } else {
                ((LightControllerBlockEntity) entity).sendInfo(player, false);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Puts all linked devices that are not yet in a group into a group named after
     * their device type (e.g. "Subs", "LED panels"). Existing groups with that name
     * get the devices added.
     */
    private static void groupByType(ServerLevel level, BlockEntity owner, DeviceGroups groups) {
        List<BlockPos> devices;
        if (owner instanceof ControllerBlockEntity controller) {
            devices = controller.getSpeakers();
        } else {
            devices = ((LightControllerBlockEntity) owner).getLights();
        }
        // LinkedHashMap keeps kinds in the order their first device appears, so new groups are
        // created in that order.
        Map<String, List<Long>> byKind = new LinkedHashMap<>();
        for (BlockPos pos : devices) {
            long raw = pos.m_121878_();
            // Devices already in a group keep it, so running GROUP_BY_TYPE again only sorts
            // devices that are still ungrouped.
            if (groups.groupOf(raw) >= 0 || !level.m_46749_(pos)) {
                continue; // already grouped, or not loaded
            }
            String kind = kindOf(level.m_7702_(pos));
            if (kind != null) {
                byKind.computeIfAbsent(kind, k -> new ArrayList<>()).add(raw);
            }
        }
        for (Map.Entry<String, List<Long>> entry : byKind.entrySet()) {
            // Names are fetched anew for each kind because a group created in an earlier iteration
            // changes the list.
            String[] existing = groups.names();
            // Matching is by exact name, so an existing group called "Subs" receives the SUB-mode
            // speakers instead of a second group of that name being made.
            int groupIndex = Arrays.asList(existing).indexOf(entry.getKey());
            if (groupIndex < 0) {
                groups.create(entry.getKey(), new long[0]);
                // create is expected to append, so the new group should be the last entry; if the
                // last entry's name differs, the devices of that kind stay ungrouped.
                groupIndex = groups.list().size() - 1;
                if (!groups.list().get(groupIndex).name.equals(entry.getKey())) {
                    continue; // the group was not created
                }
            }
            // The boxed list is unboxed into a long array for groups.add.
            groups.add(groupIndex, entry.getValue().stream().mapToLong(Long::longValue).toArray());
        }
    }

    /** The group name a device type gets, or null for an unknown kind. */
    public static String kindOf(BlockEntity entity) {
        // Every PartyLight type maps to its own group name; the switch has no default, so a new
        // type constant needs a case here before the code compiles.
        if (entity instanceof PartyLightBlockEntity light) {
            return switch (light.type()) {
                case PAR -> "PAR lights";
                case STROBE_BAR -> "Strobes";
                case LED_PANEL -> "LED panels";
                case LASER -> "Lasers";
                case FOG -> "Fog machines";
            };
        }
        if (entity instanceof SpeakerBlockEntity speaker) {
            // Speaker modes are folded together: both surround sides into "Surround", both back
            // sides into "Back", and every mode not listed into "Front".
            return switch (speaker.getMode()) {
                case SUB -> "Subs";
                case CENTER -> "Center";
                case SURROUND_LEFT, SURROUND_RIGHT -> "Surround";
                case BACK_LEFT, BACK_RIGHT -> "Back";
                default -> "Front";
            };
        }
        // Any other block entity yields null, and groupByType leaves such devices out.
        return null;
    }
}
