/*
 * Holds a placed speaker's tunable settings, owner and controller channel, and keeps the server's
 * SpeakerRegistry and the client's ClientSpeakers up to date about it. Settings and owner changes
 * go through changed(), which marks the entity for saving and, on a server, sends a block update
 * and calls SpeakerRegistry.update; the channel setter only sends the block update. The entity
 * registers itself in onLoad and unregisters on removal or chunk unload, picking the server or
 * client directory by level type. Save data and client update data share writeShared, and loading
 * clamps every number and fills defaults for absent keys.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.SpeakerMath;
import de.zennolor.voicespeakers.audio.SpeakerRegistry;
import de.zennolor.voicespeakers.client.ClientSpeakers;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The persistent state of a placed speaker: volume, range, channel mode,
 * cut-off frequencies, owner and controller network channel.
 */
public class SpeakerBlockEntity extends BlockEntity {

    /**
     * Upper bound applied by cleanName; longer names are cut, not rejected.
     */
    public static final int MAX_NAME_LENGTH = 32;

    private int volume = 50;                       // output level
    private int range = 32;                        // audible radius
    private SpeakerMode mode = SpeakerMode.BOTH;   // which channel(s) this speaker plays
    /**
     * Cut-offs start from the defaults for BOTH so they match the starting mode.
     */
    private int lowCut = SpeakerMath.defaultLowCut(SpeakerMode.BOTH);
    private int highCut = SpeakerMath.defaultHighCut(SpeakerMode.BOTH);

    /**
     * Null means unowned; canEdit then lets every player edit, and writeShared omits both owner
     * keys.
     */
    @Nullable private UUID owner;
    private String ownerName = "";
    private String networkChannel = "";            // controller network channel

    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.SPEAKER_BE.get(), pos, state);
    }

    public int getVolume() { return volume; }
    public int getRange() { return range; }
    public SpeakerMode getMode() { return mode; }
    public int getLowCut() { return lowCut; }
    public int getHighCut() { return highCut; }
    @Nullable public UUID getOwner() { return owner; }
    public String getOwnerName() { return ownerName; }

    /** Controller network channel of this speaker. */
    public String getNetworkChannel() { return networkChannel; }

    /** Assign this speaker to a controller channel and send a block update to clients if it changed. */
    public void setNetworkChannel(String channel) {
        // An equal value returns before any update is sent; a null argument throws here.
        if (channel.equals(networkChannel)) return;
        networkChannel = channel;
        // A client-side call only changes the field; only a server level sends the block update.
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState st = m_58900_();
            sl.m_7260_(f_58858_, st, st, 2);
        }
    }

    /** True if the speaker has no owner, the player owns it, or the player has permission level 2. */
    public boolean canEdit(Player player) {
        // owner == null is checked first, so owner.equals never runs on null.
        return owner == null
                || owner.equals(player.m_20148_())
                || player.m_20310_(2);
    }

    public void setOwner(Player player) {
        // Overwrites any earlier owner; SpeakerBlock calls this when a player places the block.
        this.owner = player.m_20148_();
        this.ownerName = player.m_36316_().getName();
        changed();
    }

    /** Apply all user-tunable settings at once. */
    public void applySettings(int volume, int range, SpeakerMode mode, int lowCut, int highCut) {
        // Each number is clamped through SpeakerMath, but mode is stored as given, so callers must
        // pass a non-null mode because writeShared calls mode.id().
        this.volume = SpeakerMath.clampVolume(volume);
        this.range = SpeakerMath.clampRange(range);
        this.mode = mode;
        this.lowCut = SpeakerMath.clampLowCut(lowCut);
        this.highCut = SpeakerMath.clampHighCut(highCut);
        changed();
    }

    /** Trim a requested name and cut it to {@link #MAX_NAME_LENGTH}. */
    public static String cleanName(String name) {
        // Example: "  Hall  " becomes "Hall"; a 40-character name trims to its first 32
        // characters; null becomes an empty string.
        String trimmed = name == null ? "" : name.trim();
        return trimmed.length() > MAX_NAME_LENGTH ? trimmed.substring(0, MAX_NAME_LENGTH) : trimmed;
    }

    private void changed() {
        // Runs on both sides; the update and registry call below happen only on a server.
        m_6596_();
        if (f_58857_ instanceof ServerLevel sl) {
            BlockState state = m_58900_();
            sl.m_7260_(f_58858_, state, state, 2);
            SpeakerRegistry.update(sl, this);
        }
    }

    // ---- directory lifecycle ----
    // Both server (SpeakerRegistry) and client (ClientSpeakers) track loaded
    // speakers. Register on load, unregister on removal or chunk unload.

    @Override
    public void onLoad() {
        super.onLoad();
        // Server and client use separate directories; a null level registers nowhere.
        if (f_58857_ instanceof ServerLevel sl) {
            SpeakerRegistry.add(sl, this);
        } else if (f_58857_ != null && f_58857_.f_46443_) {
            ClientSpeakers.add(this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // Removal and chunk unload both end in unregister, so the directories drop the speaker
        // either way.
        unregister();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unregister();
    }

    private void unregister() {
        if (f_58857_ instanceof ServerLevel sl) {
            // The server directory is keyed by position, while the client removes by instance.
            SpeakerRegistry.remove(sl, f_58858_);
        } else if (f_58857_ != null && f_58857_.f_46443_) {
            ClientSpeakers.remove(this);
        }
    }

    // ---- NBT ----

    private void writeShared(CompoundTag tag) {
        tag.m_128405_("Volume", volume);
        tag.m_128405_("Range", range);
        tag.m_128359_("Mode", mode.id());
        tag.m_128405_("LowCut", lowCut);
        tag.m_128405_("HighCut", highCut);
        // Unowned speakers write neither key, so loading reads no Owner and restores null.
        if (owner != null) {
            tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        writeShared(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A missing Volume gives 50, the same as the field default.
        volume = tag.m_128441_("Volume") ? SpeakerMath.clampVolume(tag.m_128451_("Volume")) : 50;
        // Tags without Range but with Volume derive the range from the volume.
        if (tag.m_128441_("Range")) {
            range = SpeakerMath.clampRange(tag.m_128451_("Range"));
        } else if (tag.m_128441_("Volume")) {
            range = SpeakerMath.legacyRange(volume);
        } else {
            // Neither key present restores the field default of 32.
            range = 32;
        }
        // An unknown or absent Mode id ends in byId's BOTH fallback.
        mode = SpeakerMode.byId(tag.m_128461_("Mode"));
        // Mode is read first because absent cut-offs take the defaults for that mode.
        lowCut = tag.m_128441_("LowCut") ? SpeakerMath.clampLowCut(tag.m_128451_("LowCut")) : SpeakerMath.defaultLowCut(mode);
        highCut = tag.m_128441_("HighCut") ? SpeakerMath.clampHighCut(tag.m_128451_("HighCut")) : SpeakerMath.defaultHighCut(mode);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        // Without the key, the current channel value is kept instead of being reset.
        if (tag.m_128441_("NetworkChannel")) networkChannel = tag.m_128461_("NetworkChannel");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        // The update tag carries the shared fields plus the network channel.
        tag.m_128359_("NetworkChannel", networkChannel);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
