/*
 * Turns beat analysis sent by a broadcasting client into pulses on beat detector blocks and into
 * level readouts on their block entities. onBeatInfo checks every detector in BeatRegistry against
 * the sender's broadcast, queues a pulse due after the detector's delay, and passes the same data
 * to LightDriver for the consoles the sender reaches. tick runs the queued pulses whose time has
 * come and, on every fifth tick, lets stale readouts decay. The pending list is shared static
 * state that clear empties.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.BeatDetectorBlock;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.network.BeatInfoC2S;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fires beat detectors when a beat reaches them, delayed as asked, and feeds
 * their level readouts.
 */
public final class BeatManager {

    private BeatManager() {}

    /**
     * One queued pulse; dueTick is compared against the value returned by the server's m_129921_.
     */
    private record Pending(ServerLevel level, BlockPos pos, long dueTick) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    public static void onBeatInfo(ServerPlayer sender, BeatInfoC2S msg) {
        // Beat data from a player without a running session is ignored entirely, so no detector or
        // light reacts to it.
        if (!BroadcastManager.isBroadcasting(sender.m_20148_())) return;

        boolean beat = msg.beat();
        boolean kick = msg.kick();
        int beats = msg.counter();
        int kicks = msg.kickCounter();
        int kickStrength = msg.kickStrength();
        int lows = msg.lows();
        int mids = msg.mids();
        int highs = msg.highs();
        int total = msg.energy();
        long now = sender.f_8924_.m_129921_();

        for (var detector : BeatRegistry.all()) {
            // A detector only answers to a broadcast that reaches its channel.
            if (!BroadcastManager.reaches(sender.m_20148_(), detector.channel, detector.password)) continue;
            // The divider thins out pulses: with divider 4 only counters 0, 4, 8 and so on pass,
            // and floorMod keeps a negative counter in 0..3. floorMod throws on a divider of zero.
            // The threshold is compared against lows for BEAT and against kickStrength for KICK.
            if (beat && detector.output == BeatDetectorBlockEntity.Output.BEAT
                    && Math.floorMod(beats, detector.divider) == 0 && lows >= detector.threshold) {
                // A delay of 0 makes the pulse due at now, so it fires in the firePending call
                // below rather than on a later tick.
                PENDING.add(new Pending(detector.level, detector.pos, now + detector.delay));
            }
            if (kick && detector.output == BeatDetectorBlockEntity.Output.KICK
                    && Math.floorMod(kicks, detector.divider) == 0 && kickStrength >= detector.threshold) {
                PENDING.add(new Pending(detector.level, detector.pos, now + detector.delay));
            }
            // Readouts are updated for every detector the broadcast reaches, whatever its output
            // and whether or not this message is a beat. This happens only when m_46749_ holds for
            // the position and the block entity there is a detector.
            if (detector.level.m_46749_(detector.pos)
                    && detector.level.m_7702_(detector.pos) instanceof BeatDetectorBlockEntity be) {
                be.setLevels(lows, mids, highs, total);
            }
        }
        if (!PENDING.isEmpty()) firePending(now);

        // Pass the beat data on to the lights of the consoles this player reaches.
        LightDriver.onBeatInfo(sender, ControllerNetwork.reachedBy(sender.m_20148_()), beat, beats, kick,
            kickStrength, total, msg.bands(), msg.bpm());
    }

    /** Runs the scheduled pulses and lets stale readouts decay. */
    public static void tick(MinecraftServer server) {
        long now = server.m_129921_();
        firePending(now);
        // Decay runs on every fifth tick instead of every tick.
        if (now % 5 == 0) {
            for (var detector : BeatRegistry.all()) {
                if (detector.level.m_46749_(detector.pos)
                        && detector.level.m_7702_(detector.pos) instanceof BeatDetectorBlockEntity be) {
                    be.decayIfStale();
                }
            }
        }
    }

    /**
     * Each due entry is removed before it is acted on, so it fires at most once. An entry whose
     * position fails m_46749_, or whose block is no longer a BeatDetectorBlock, is dropped without
     * a pulse.
     */
    private static void firePending(long now) {
        Iterator<Pending> it = PENDING.iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            if (pending.dueTick > now) continue;
            it.remove();
            if (pending.level.m_46749_(pending.pos)) {
                BlockState state = pending.level.m_8055_(pending.pos);
                if (state.m_60734_() instanceof BeatDetectorBlock) {
                    BeatDetectorBlock.pulse(pending.level, pending.pos, state);
                }
            }
        }
    }

    public static void clear() {
        PENDING.clear();
    }
}
