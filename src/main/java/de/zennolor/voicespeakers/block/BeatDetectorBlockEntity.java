/*
 * Holds a beat detector's settings and its latest band levels, and turns them into the redstone
 * and comparator values the block reads. applySettings clamps incoming settings, then saves,
 * re-syncs clients and refreshes the BeatRegistry entry through changed(). setLevels supplies new
 * levels, and decayIfStale zeroes them after 500 ms without updates. Both go through updateLevels,
 * which notifies neighbours only when an output value moves. The entity registers with
 * BeatRegistry on load and unregisters on removal or chunk unload, and one tag layout serves
 * saving, loading and client sync.
 */
package de.zennolor.voicespeakers.block;

import de.zennolor.voicespeakers.audio.BeatRegistry;
import de.zennolor.voicespeakers.registry.ModRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * State of one beat detector: what it transmits (beat pulses vs. continuous band
 * levels), the threshold gate for the level modes, the beat-interval divider and the
 * detection delay. Settings changes are pushed to the {@link BeatRegistry}.
 */
public class BeatDetectorBlockEntity extends BlockEntity {

    /** What the detector outputs — discrete pulses on beats, or a continuous level signal. */
    public enum Output {
        BEAT("Beat pulse"),
        ENERGY("Track energy"),
        LOWS("Lows (bass)"),
        MIDS("Mids"),
        HIGHS("Highs"),
        KICK("Kick pulse");

        private final String label;

        /** Drum modes transmit pulses, the energy modes a level. */
        public boolean pulses() {
            return this == BEAT || this == KICK;
        }

        Output(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static Output byOrdinal(int ordinal) {
            Output[] values = values();
            // Out-of-range ordinals, such as 9 from a damaged tag, fall back to BEAT.
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BEAT;
        }
    }

    /**
     * These are the only accepted beat-interval dividers; cleanDivider replaces anything else with
     * 1.
     */
    public static final int[] DIVIDERS = {1, 2, 4, 8};

    public static final int MAX_DELAY = 10;
    public static final int DEFAULT_DELAY = 2;

    private int divider = 1;
    private int delay = DEFAULT_DELAY;
    private Output output = Output.BEAT;
    /** Level modes stay dark below this comparator-style strength (0..15). */
    private int threshold;
    private @Nullable UUID owner;
    private String ownerName = "";

    private String networkChannel = "";

    /* Live band levels (0..15). */
    private int lowsLevel;
    private int midsLevel;
    private int highsLevel;
    private int energyLevel;
    /** Wall-clock time of the last {@link #setLevels} call; 0 until the first one. */
    private long lastLevelMs;

    public BeatDetectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.BEAT_DETECTOR_BE.get(), pos, state);
    }

    public int getDivider() {
        return divider;
    }

    public int getDelay() {
        return delay;
    }

    public Output getOutput() {
        return output;
    }

    public int getThreshold() {
        return threshold;
    }

    public @Nullable UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getNetworkChannel() {
        return networkChannel;
    }

    /** Sets the network channel and re-syncs clients when it changed. */
    public void setNetworkChannel(String channel) {
        // Only resends the block to clients; unlike changed(), it neither marks the entity for
        // saving nor updates the BeatRegistry.
        if (!channel.equals(networkChannel)) {
            networkChannel = channel;
            if (f_58857_ instanceof ServerLevel serverLevel) {
                BlockState state = m_58900_();
                serverLevel.m_7260_(f_58858_, state, state, 2);
            }
        }
    }

    public boolean canEdit(Player player) {
        // Unowned detectors are editable by anyone; otherwise only the owner or a player passing
        // m_20310_(2) may edit.
        return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2);
    }

    public void setOwner(Player player) {
        owner = player.m_20148_();
        ownerName = player.m_36316_().getName();
        changed();
    }

    public static int cleanDivider(int value) {
        for (int d : DIVIDERS) {
            // For example, 4 is kept, while 3 or 0 becomes 1.
            if (d == value) return d;
        }
        return 1;
    }

    public void applySettings(Output newOutput, int newThreshold, int newDivider, int newDelay) {
        // Notify only when a comparator-relevant setting actually changed — a no-op
        // apply must not kick the block's neighbors without cause.
        Output oldOutput = output;
        int oldThreshold = threshold;
        output = newOutput;
        // Threshold is clamped to 0..15 (20 becomes 15) and delay to 0..MAX_DELAY.
        threshold = Math.max(0, Math.min(15, newThreshold));
        divider = cleanDivider(newDivider);
        delay = Math.max(0, Math.min(MAX_DELAY, newDelay));
        // changed() runs on every apply, so saving, client sync and the registry refresh happen
        // even when nothing differs.
        changed();
        if (oldOutput != output || oldThreshold != threshold) {
            // A new output or threshold can alter both values, so redstone neighbours and
            // comparators are both told.
            notifyOutputs(true);
        }
    }

    /** The redstone signal strength for the configured level source (0 for the pulse modes). */
    public int getLevelSignal() {
        int raw = switch (output) {
            case ENERGY -> energyLevel;
            case LOWS -> lowsLevel;
            case MIDS -> midsLevel;
            case HIGHS -> highsLevel;
            case BEAT, KICK -> 0; // drum modes transmit pulses, never a level signal
        };
        return gate(raw);
    }

    /** What an attached comparator reads: pulse modes show the gated lows level, the energy modes their level. */
    public int getComparatorLevel() {
        // With threshold 5 in BEAT mode, lows 3 makes the comparator read 0 and lows 9 makes it
        // read 9.
        return output.pulses() ? gate(lowsLevel) : getLevelSignal();
    }

    private int gate(int level) {
        // Levels below the threshold read 0; a threshold of 0 passes every level.
        return level >= threshold ? level : 0;
    }

    /** Publishes new band levels, each clamped to 0..15. */
    public void setLevels(int lows, int mids, int highs, int energy) {
        // The time is stamped before clamping, so even an all-zero update counts as fresh for
        // decayIfStale.
        lastLevelMs = System.currentTimeMillis();
        updateLevels(clamp(lows), clamp(mids), clamp(highs), clamp(energy));
    }

    private static int clamp(int level) {
        return Math.max(0, Math.min(15, level));
    }

    /**
     * Drop the levels to zero when no levels have arrived for 500 ms (a stopped
     * source otherwise keeps its last level and the redstone signal stays high).
     */
    public void decayIfStale() {
        // The OR of the four levels is 0 only when all are 0, so an already silent detector is
        // left alone.
        if ((lowsLevel | midsLevel | highsLevel | energyLevel) == 0) return;
        if (System.currentTimeMillis() - lastLevelMs > 500L) {
            updateLevels(0, 0, 0, 0);
        }
    }

    private void updateLevels(int lows, int mids, int highs, int energy) {
        // Comparators and redstone only read on neighbor updates, so the neighbors
        // must be told when the effective outputs change.
        int oldSignal = getLevelSignal();
        int oldComparator = getComparatorLevel();
        lowsLevel = lows;
        midsLevel = mids;
        highsLevel = highs;
        energyLevel = energy;
        // Both values are sampled before the fields change. In BEAT mode with threshold 0, lows
        // going from 3 to 8 leaves the signal at 0 but moves the comparator from 3 to 8, so only
        // comparators are notified.
        if (getComparatorLevel() != oldComparator || getLevelSignal() != oldSignal) {
            notifyOutputs(getLevelSignal() != oldSignal);
        }
    }

    private void notifyOutputs(boolean redstone) {
        // Nothing is notified on the client or before the entity has a level.
        if (f_58857_ == null || f_58857_.f_46443_) return;
        Block block = m_58900_().m_60734_();
        // Redstone neighbors only when requested; comparators always.
        if (redstone) f_58857_.m_46672_(f_58858_, block);
        f_58857_.m_46717_(f_58858_, block);
    }

    private void changed() {
        // Marks the entity for saving. On a server level it also resends the block to clients and
        // pushes the new settings to BeatRegistry.
        m_6596_();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            BlockState state = m_58900_();
            serverLevel.m_7260_(f_58858_, state, state, 2);
            BeatRegistry.update(serverLevel, this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            // Registration happens only on the server; removal and chunk unload both unregister by
            // position, so the registry keeps no stale detectors.
            BeatRegistry.add(serverLevel, this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            BeatRegistry.remove(serverLevel, f_58858_);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            BeatRegistry.remove(serverLevel, f_58858_);
        }
    }

    private void writeShared(CompoundTag tag) {
        tag.m_128405_("Output", output.ordinal());
        tag.m_128405_("Threshold", threshold);
        tag.m_128405_("Divider", divider);
        tag.m_128405_("Delay", delay);
        // Owner keys are written only for owned detectors, and loading treats a missing Owner as
        // unowned.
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
        // Missing keys fall back to defaults: Output 0 means BEAT, Threshold becomes 0, Divider 1,
        // and Delay DEFAULT_DELAY rather than 0.
        output = Output.byOrdinal(tag.m_128451_("Output"));
        threshold = Math.max(0, Math.min(15, tag.m_128451_("Threshold")));
        divider = cleanDivider(tag.m_128441_("Divider") ? tag.m_128451_("Divider") : 1);
        delay = tag.m_128441_("Delay") ? Math.max(0, Math.min(MAX_DELAY, tag.m_128451_("Delay"))) : DEFAULT_DELAY;
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerName = tag.m_128461_("OwnerName");
        // The channel is only written to the update tag; accept the key when present.
        if (tag.m_128441_("NetworkChannel")) networkChannel = tag.m_128461_("NetworkChannel");
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        writeShared(tag);
        tag.m_128359_("NetworkChannel", networkChannel);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from this entity's update tag, so it carries the settings and the
        // channel.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
