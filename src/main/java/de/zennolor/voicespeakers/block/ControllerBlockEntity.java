/*
 * Stores a controller's channel, password, owner and speaker groups, and caches the devices and
 * light controller reported by the last network scan. applySettings and setOwner persist their
 * edits and push a block update to clients, and settings edits also mark the network dirty.
 * setNetwork only replaces the cached scan results, which are never saved. The entity registers
 * with the level's controller network when loaded and unregisters on removal or chunk unload. Disk
 * saves include the password, while the client update tag carries only the channel, the owner and
 * a has-password flag.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.network.ControllerInfoS2C;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the channel, password and owner of a controller and the devices found in its
 * network. Only the owner (or an op) may edit it once it has an owner.
 */
public class ControllerBlockEntity extends BlockEntity {

    private String channel = "";
    private String password = "";
    /**
     * Meaningful only on the client, where it is filled from the update tag because the password
     * itself is never sent.
     */
    private boolean hasPassword;
    @Nullable private UUID owner;
    private String ownerName = "";
    /**
     * Scan results: immutable empty lists until the first setNetwork call.
     */
    private List<BlockPos> speakers = List.of();
    private List<BlockPos> translators = List.of();
    private List<BlockPos> lights = List.of();
    private boolean conflict;
    /**
     * Speaker group edits are filtered against the speakers list. The list is read at each call,
     * so filtering follows the latest scan, and every edit runs changed().
     */
    private final DeviceGroups speakerGroups = new DeviceGroups(() -> DeviceGroups.keys(speakers), this::changed);
    /** Light groups loaded from the old "Groups" entry. */
    private final DeviceGroups legacyLightGroups = new DeviceGroups(Set::of, this::changed);
    @Nullable private BlockPos lightController;
    private boolean lightControllerConflict;

    public ControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.CONTROLLER_BE.get(), pos, state);
    }

    public String getChannel() { return channel; }
    public String getPassword() { return password; }

    public boolean hasPassword() {
        // On a client the password field stays empty, so the synced flag answers; on a server, or
        // before a level is set, the real password decides.
        return f_58857_ != null && f_58857_.f_46443_ ? hasPassword : !password.isEmpty();
    }

    /** Anyone while there is no owner; otherwise the owner or an op. */
    public boolean canEdit(Player player) {
        return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2);
    }

    public void setOwner(Player player) {
        owner = player.m_20148_();
        // The display name is kept beside the UUID; sendInfo and the update tag send the name to
        // clients.
        ownerName = player.m_36316_().getName();
        changed();
    }

    /** A null password keeps the current one. */
    public void applySettings(String newChannel, @Nullable String newPassword) {
        String ch = SpeakerBlockEntity.cleanName(newChannel);
        String pw = newPassword == null ? password : SpeakerBlockEntity.cleanName(newPassword);
        // Unchanged settings return early, avoiding a save, a client block update and a network
        // dirty mark.
        if (ch.equals(channel) && pw.equals(password)) return;
        channel = ch;
        password = pw;
        changed();
        if (f_58857_ instanceof ServerLevel sl) ControllerNetwork.markDirty(sl);
    }

    public void setNetwork(List<BlockPos> speakers, List<BlockPos> translators, List<BlockPos> lights, boolean conflict,
                           @Nullable BlockPos lightController, boolean lightControllerConflict) {
        // There is no changed() call here: scan results are neither saved nor put in the update
        // tag, and reach clients only through sendInfo.
        this.speakers = speakers;
        this.translators = translators;
        this.lights = lights;
        this.conflict = conflict;
        this.lightController = lightController;
        this.lightControllerConflict = lightControllerConflict;
    }

    @Nullable
    public BlockPos getLightController() {
        return lightController;
    }

    /** The block entity of the wired light controller, if there is one. */
    @Nullable
    public LightControllerBlockEntity lightControllerEntity() {
        // Null when no light controller is wired, when the entity has no level, or when the block
        // entity at that position is of another type.
        return lightController != null && f_58857_ != null
                && f_58857_.m_7702_(lightController) instanceof LightControllerBlockEntity lc ? lc : null;
    }

    public List<BlockPos> getSpeakers() { return speakers; }

    public DeviceGroups speakerGroups() {
        return speakerGroups;
    }

    /** The light groups from the old "Groups" entry. */
    DeviceGroups legacyLightGroups() {
        // Its allowed set is always empty, so add ignores every device and members returns empty
        // arrays; only load, save, list and clearing act on it.
        return legacyLightGroups;
    }

    /** Drops the old light groups. */
    void clearLegacyLightGroups() {
        legacyLightGroups.list().clear();
        m_6596_();
    }

    /** Whether the last network scan reported a conflict. */
    public boolean isConflict() {
        return conflict;
    }

    /** In conflict and holding no devices in the network. */
    public boolean isConflictLoser() {
        // Example: conflict true with empty speaker, translator and light lists means this
        // controller lost; a conflicting controller still holding any device is not a loser.
        return conflict && speakers.isEmpty() && translators.isEmpty() && lights.isEmpty();
    }
    public List<BlockPos> getLights() { return lights; }

    public void sendInfo(ServerPlayer player, boolean open) {
        // The light controller state is packed as 0 for none, 1 for wired, 2 for wired but in
        // conflict.
        int lc = lightController == null ? 0 : (lightControllerConflict ? 2 : 1);
        // Speakers are sent as packed positions, but translators and lights only as counts, and
        // the password only as whether one is set. Group names and members are parallel arrays,
        // with members already filtered to the current speakers.
        Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ControllerInfoS2C(f_58858_, open, channel, !password.isEmpty(), ownerName, canEdit(player),
                        conflict, toLongs(speakers), translators.size(), lights.size(), lc,
                        speakerGroups.names(), speakerGroups.members()));
    }

    private static long[] toLongs(List<BlockPos> list) {
        long[] out = new long[list.size()];
        // Each position is packed into a single long, the same encoding DeviceGroups.keys uses for
        // group members.
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).m_121878_();
        return out;
    }

    void changed() {
        // Marks the data for saving, then on the server sends a block update with flag 2, so
        // clients receive the update packet built at the end of this class.
        m_6596_();
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState state = m_58900_();
            sl.m_7260_(f_58858_, state, state, 2);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration waits for onLoad because the constructor has no level.
        if (f_58857_ instanceof ServerLevel sl) ControllerNetwork.register(sl, f_58858_);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel sl) ControllerNetwork.unregister(sl, f_58858_);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Chunk unloads also unregister, so a controller in an unloaded chunk is not left in the
        // network registry.
        if (f_58857_ instanceof ServerLevel sl) ControllerNetwork.unregister(sl, f_58858_);
    }

    private void writeShared(CompoundTag tag) {
        // Written to both the disk save and the client update tag. The owner keys are omitted when
        // there is no owner, and load reads that back as null.
        tag.m_128359_("Channel", channel);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeShared(tag);
        tag.m_128359_("Password", password);
        tag.m_128365_("SpeakerGroups", speakerGroups.save());
        // Legacy groups are written only while some remain, so after clearLegacyLightGroups the
        // old entry disappears on the next save.
        if (!legacyLightGroups.isEmpty()) {
            tag.m_128365_("Groups", legacyLightGroups.save());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing string keys read as empty strings, so a tag without an owner yields a null owner
        // and an empty name.
        channel = tag.m_128461_("Channel");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        // The update tag has no password, so on the client the field keeps its current value
        // instead of being blanked.
        if (tag.m_128441_("Password")) password = tag.m_128461_("Password");
        // Disk saves never write this key, so on the server it reads false; hasPassword ignores it
        // there.
        hasPassword = tag.m_128471_("HasPassword");
        // Type 10 selects compound entries; a missing key yields an empty list, which clears the
        // groups.
        speakerGroups.load(tag.m_128437_("SpeakerGroups", 10));
        legacyLightGroups.load(tag.m_128437_("Groups", 10));
    }

    // Sent to clients: channel, owner and whether a password is set, never the password itself
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        tag.m_128379_("HasPassword", !password.isEmpty());
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
