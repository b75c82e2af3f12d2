/*
 * Runs the server side of the party lights. Beat-info packets enter through onBeatInfo, which
 * updates a per-controller State, counts kicks, detects drops and starts presets. Each state
 * change is then sent as LightStateS2C to players near that controller's lights or watching it.
 * tick must run once per server tick: it drops states whose controller is gone and detects silence
 * and breakdowns. It also generates tap-tempo beats, re-sends when timed effects expire, and
 * drains the queue that refreshes each light's music flag. setDriven and recheck keep every
 * light's driving-block link in step, and clear empties all the static maps at once.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.network.LightStateS2C;
import de.zennolor.voicespeakers.network.Net;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public final class LightDriver {

    /**
     * Music counts as stopped when more than this many game ticks pass without a beat-info packet.
     */
    private static final int STALE_TICKS = 30;
    /** No counted kick for this many ticks marks a breakdown. */
    private static final int BREAKDOWN_TICKS = 80;

    /**
     * Minimum energy for a kick to end a breakdown and fire the drop preset.
     */
    private static final int DROP_MIN_ENERGY = 9;

    /** Margin around the lights within which players are sent the state. */
    private static final double SEND_MARGIN = 96;

    /** Queued lights refreshed per tick and level. */
    private static final int LOOK_UPDATES_PER_TICK = 256;

    /** Per level: light position → position of the block driving it. */
    private static final Map<ServerLevel, Long2LongOpenHashMap> DRIVEN = new IdentityHashMap<>();

    /**
     * Lights to reconcile against the next driven map, per level.
     */
    private static final Map<ServerLevel, LongOpenHashSet> RECHECK = new IdentityHashMap<>();

    /** Per-controller analysis state, keyed by the controller position. */
    private static final Map<Long, State> STATES = new HashMap<>();

    /**
     * Lights whose music state must be refreshed from their controller, per
     * level; drained a bounded amount each tick.
     */
    private static final Map<ServerLevel, LongArrayFIFOQueue> LIGHT_QUEUE = new IdentityHashMap<>();

    /** Players watching a light controller, sent its state regardless of distance until the given tick. */
    private static final Map<UUID, Watch> WATCHERS = new HashMap<>();

    /**
     * until is a game tick. send ignores an expired watch, and tick removes it.
     */
    private record Watch(BlockPos pos, long until) {
    }

    private static final class State {
        final ServerLevel level;
        final BlockPos pos;
        int beatCount;
        int kickCount;
        int kickStrength;
        int lows;
        int mids;
        int highs;
        int energy;
        /** Current tempo, analysed or tapped. */
        float bpm;
        /**
         * Starting at half of Long.MIN_VALUE keeps now minus this value from overflowing, so a
         * fresh state reads as having had no info or kick for a very long time. A state with music
         * but no counted kick yet therefore enters breakdown on the next tick.
         */
        long lastInfo = Long.MIN_VALUE / 2;
        long lastKick = Long.MIN_VALUE / 2;
        boolean music;
        boolean breakdown;
        /**
         * -1 means nothing is pending. request overwrites it, so only the latest deferred preset
         * survives.
         */
        int pendingPreset = -1;
        /** Expiry in game ticks. */
        long blackoutUntil;
        long strobeUntil;
        long flashUntil;
        long fogUntil;
        long burstUntil;
        /** Dark until released, a preset is fired or a timed blackout starts. */
        boolean darkLatched;
        /** The area that receives the state, cached until the driven map changes. */
        AABB area;
        /**
         * -1 means area must be rebuilt. area sets it to 0, and only setDriven resets it.
         */
        long areaVersion = -1;

        /** Tap-mode tempo in whole BPM (0 = analysing); beats are counted off
         * {@link #tapAnchor} so they stay on grid no matter how choppy the
         * tick loop is. */
        float tapBpm;
        long tapAnchor;
        /**
         * Whole beats counted since tapAnchor. tick compares it with the elapsed beats to know
         * when a new one is due.
         */
        long tapBeats;
        /** Time of the last beat in nanos; anchors a tempo trim. */
        long lastBeatNanos;

        boolean tapped() {
            return tapBpm > 0;
        }

        State(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        /** Bits: 1 music, 2 blackout or dark, 4 strobe, 8 tap, 16 flash, 32 dark, 64 fog, 128 fog burst. */
        int flags(long now) {
            return (music ? 1 : 0)
                    | (now < blackoutUntil || darkLatched ? 2 : 0)
                    | (now < strobeUntil ? 4 : 0)
                    | (tapped() ? 8 : 0)
                    | (now < flashUntil ? 16 : 0)
                    | (darkLatched ? 32 : 0)
                    | (now < fogUntil ? 64 : 0)
                    | (now < burstUntil ? 128 : 0);
        }
    }

    private LightDriver() {
    }

    public static void recheck(ServerLevel level, BlockPos pos) {
        // The set removes duplicates. The entries are consumed by the next setDriven call for this
        // level.
        RECHECK.computeIfAbsent(level, l -> new LongOpenHashSet()).add(pos.m_121878_());
    }

    /** Replace the whole driven map at once. */
    public static void setDriven(ServerLevel level, Long2LongOpenHashMap lights) {
        // A missing old map is treated as empty but not stored. The map passed in is stored as
        // given, so the caller should not change it afterwards.
        Long2LongOpenHashMap old = DRIVEN.getOrDefault(level, new Long2LongOpenHashMap());
        for (Long2LongMap.Entry entry : old.long2LongEntrySet()) {
            long key = entry.getLongKey();
            if (!lights.containsKey(key)) {
                BlockPos pos = BlockPos.m_122022_(key);
                if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                    light.setDriven(null);
                }
            }
        }
        for (Long2LongMap.Entry entry : lights.long2LongEntrySet()) {
            long key = entry.getLongKey();
            // Lights that keep the same driver are skipped, so only new or changed entries get
            // setDriven.
            if (old.containsKey(key) && old.get(key) == entry.getLongValue()) continue;
            BlockPos pos = BlockPos.m_122022_(key);
            if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                light.setDriven(BlockPos.m_122022_(entry.getLongValue()));
            }
        }
        DRIVEN.put(level, lights);

        // Removing the set means each recheck is handled once. Rechecked lights absent from the
        // new map reconcile against null.
        LongOpenHashSet recheck = RECHECK.remove(level);
        if (recheck != null) {
            for (long key : recheck) {
                BlockPos pos = BlockPos.m_122022_(key);
                if (level.m_46749_(pos) && level.m_7702_(pos) instanceof PartyLightBlockEntity light) {
                    light.reconcileDriven(lights.containsKey(key) ? BlockPos.m_122022_(lights.get(key)) : null);
                }
            }
        }
        // The lights may have changed, so every cached area is rebuilt.
        for (State state : STATES.values()) state.areaVersion = -1;
    }

    public static void watch(ServerPlayer player, BlockPos lightController) {
        // A watch lasts 60 game ticks and must be renewed to continue. Each player holds one
        // watch, so watching another controller replaces the first.
        WATCHERS.put(player.m_20148_(), new Watch(lightController, player.f_8924_.m_129921_() + 60));
    }

    /**
     * One beat-info packet: update every running light controller behind the
     * given controllers and send its state.
     */
    public static void onBeatInfo(ServerPlayer sender, List<ControllerBlockEntity> controllers, boolean beat, int beatCounter, boolean kick, int kickStrength, int energy, int[] bands, float bpm) {
        long now = sender.f_8924_.m_129921_();
        for (ControllerBlockEntity controller : controllers) {
            LightControllerBlockEntity lc = controller.lightControllerEntity();
            if (lc == null || !lc.isRunning()) continue;
            if (!(lc.m_58904_() instanceof ServerLevel level)) continue;
            // State is created lazily and keyed by the packed controller position. Every running
            // light controller behind the list gets its own update from the same packet.
            State state = STATES.computeIfAbsent(lc.m_58899_().m_121878_(), k -> new State(level, lc.m_58899_()));

            LightAnalysis analysis = lc.analysis();
            // This call changes the held peaks inside the analysis, so their decay advances once
            // per packet.
            int[] levels = analysis.levels(bands);
            state.lows = levels[0];
            state.mids = levels[1];
            state.highs = levels[2];
            state.energy = energy;
            // A tapped tempo overrides whatever BPM the packet reports.
            state.bpm = state.tapped() ? state.tapBpm : bpm;
            state.lastInfo = now;
            // The first packet after silence turns music on and queues the lights so their music
            // flag is refreshed. onStart is then applied immediately, regardless of switch mode.
            if (!state.music) {
                state.music = true;
                queueLook(level, lc.getLights());
                request(lc, state, lc.presets().onStart, true);
            }

            // Worked: with sensitivity 70 the gate is 4, so a kick of strength 3 is neither
            // counted nor allowed to reset the breakdown timer.
            if (kick && kickStrength >= analysis.minKickStrength()) {
                state.kickCount++;
                state.kickStrength = kickStrength;
                // A drop needs an active breakdown plus energy of at least 9. Its preset applies
                // at once.
                if (state.breakdown && energy >= DROP_MIN_ENERGY) {
                    state.breakdown = false;
                    request(lc, state, lc.presets().onDrop, true);
                }
                state.lastKick = now;
            }
            // While tapping, packet beats are ignored and tick generates beats from the tap grid
            // instead.
            if (beat && !state.tapped()) onBeat(lc, state);
            send(state, lc, now);
        }
    }

    /**
     * Shared by analysed and tapped beats. It requests the scheduled preset first, so a preset due
     * on this beat can be released by firePending on the same beat.
     */
    private static void onBeat(LightControllerBlockEntity lc, State state) {
        state.beatCount++;
        state.lastBeatNanos = System.nanoTime();
        LightPresets presets = lc.presets();
        // Example: with everyBeats 8, beats 8, 16 and so on request the next preset. In bar mode
        // each of those beats is a multiple of 4, so the preset fires at once.
        if (presets.everyBeats > 0 && state.beatCount % presets.everyBeats == 0) {
            request(lc, state, presets.next(), false);
        }
        firePending(lc, state);
    }

    /** Set a tapped tempo. A bpm outside 40..250 returns to analysis. */
    public static void tap(LightControllerBlockEntity lc, float bpm) {
        if (!(lc.m_58904_() instanceof ServerLevel level)) return;
        State state = STATES.computeIfAbsent(lc.m_58899_().m_121878_(), k -> new State(level, lc.m_58899_()));
        // 127.6 rounds to 128, while 30 or 300 give 0 and return to analysis. Resetting the anchor
        // makes this tap beat zero of a fresh grid.
        state.tapBpm = bpm >= 40 && bpm <= 250 ? Math.round(bpm) : 0;
        state.tapAnchor = System.nanoTime();
        state.tapBeats = 0;
        if (state.tapped()) {
            state.bpm = state.tapBpm;
            // The tap counts as a beat immediately. tick fires the next one after a full period,
            // when the elapsed beats reach 1.
            onBeat(lc, state);
        }
        send(state, lc, level.m_7654_().m_129921_());
    }

    /** Trim the tempo. Starts from the analysed BPM if not tapping yet. */
    public static void adjustTempo(LightControllerBlockEntity lc, float delta) {
        if (!(lc.m_58904_() instanceof ServerLevel level)) return;
        State state = STATES.computeIfAbsent(lc.m_58899_().m_121878_(), k -> new State(level, lc.m_58899_()));
        long now = System.nanoTime();
        if (!state.tapped()) {
            // Without tapping and with no known tempo there is nothing to trim, so nothing is
            // sent.
            if (state.bpm <= 0) return;
            state.tapBpm = Math.round(state.bpm);
            // Resume on the music's own pulse — the last beat.
            state.tapAnchor = state.lastBeatNanos > 0 ? state.lastBeatNanos : now;
            state.tapBeats = 0;
        } else {
            // Re-anchor on the last counted beat: the trim acts from there on,
            // not from the first tap — otherwise every beat played so far is
            // re-read at the new tempo and one click jumps many beats.
            long period = (long) (60_000_000_000D / state.tapBpm);
            // Example: 10 counted beats at 120 BPM move the anchor forward 5 s, onto the last
            // beat.
            state.tapAnchor += state.tapBeats * period;
            state.tapBeats = 0;
        }
        // The result is rounded and then clamped to 40..250. For example 128 + 0.5 rounds to 129,
        // and 249 + 5 stops at 250.
        state.tapBpm = Math.max(40, Math.min(250, Math.round(state.tapBpm + delta)));
        state.bpm = state.tapBpm;
        send(state, lc, level.m_7654_().m_129921_());
    }

    /** Fire a preset by index, or the next one for {@code -2}. */
    public static void firePreset(LightControllerBlockEntity lc, int index) {
        if (!(lc.m_58904_() instanceof ServerLevel level)) return;
        State state = STATES.computeIfAbsent(lc.m_58899_().m_121878_(), k -> new State(level, lc.m_58899_()));
        // Firing a preset always releases a latched dark state.
        state.darkLatched = false;
        // Indices other than -2 that fall outside the list are ignored by request, and such a call
        // still clears the dark latch.
        request(lc, state, index == -2 ? lc.presets().next() : index, false);
        // Without music no beat would release a pending switch.
        if (!state.music) firePending(lc, state);
    }

    /**
     * Hold an effect for the given ticks; dark latches instead. Zero ticks
     * let go.
     */
    public static void hold(LightControllerBlockEntity lc, int what, int ticks) {
        if (!(lc.m_58904_() instanceof ServerLevel level)) return;
        State state = STATES.computeIfAbsent(lc.m_58899_().m_121878_(), k -> new State(level, lc.m_58899_()));
        // Zero ticks put until at now. The flags test now < until, so the effect switches off
        // immediately.
        long until = level.m_7654_().m_129921_() + ticks;
        switch (what) {
            case HOLD_BLACKOUT -> {
                state.blackoutUntil = until;
                // A timed blackout takes over from a latched dark state. Ticks of 0 leave the
                // latch alone.
                if (ticks > 0) state.darkLatched = false;
            }
            case HOLD_STROBE -> state.strobeUntil = until;
            case HOLD_FLASH -> state.flashUntil = until;
            // Dark ignores the duration and is either latched or released.
            case HOLD_DARK -> state.darkLatched = ticks > 0;
            case HOLD_FOG -> state.fogUntil = until;
            case HOLD_FOG_BURST -> state.burstUntil = until;
            default -> {
                // Unknown codes change nothing and send nothing.
                return;
            }
        }
        send(state, lc, level.m_7654_().m_129921_());
    }

    /**
     * Values accepted by hold's what parameter.
     */
    public static final int HOLD_BLACKOUT = 0;
    public static final int HOLD_STROBE = 1;
    public static final int HOLD_FLASH = 2;
    public static final int HOLD_DARK = 3;
    public static final int HOLD_FOG = 4;
    public static final int HOLD_FOG_BURST = 5;

    private static void request(LightControllerBlockEntity lc, State state, int index, boolean onTheBeat) {
        if (index < 0 || index >= lc.presets().list().size()) return;
        // Switch mode 0 and event presets (start, stop, drop) apply immediately. Otherwise the
        // preset waits for firePending on a later beat.
        if (lc.presets().switchMode == LightPresets.SWITCH_INSTANT || onTheBeat) {
            lc.presets().apply(index, state.level);
            state.pendingPreset = -1;
        } else {
            state.pendingPreset = index;
        }
    }

    /** Release a pending preset. While music plays, bar-quantised switches wait for a bar. */
    private static void firePending(LightControllerBlockEntity lc, State state) {
        if (state.pendingPreset < 0) return;
        boolean bar = lc.presets().switchMode == LightPresets.SWITCH_BAR;
        // In mode 2 a pending preset waits for a beat count divisible by 4 while music plays. In
        // other modes it goes out on the next beat, and without music it goes out at once.
        if (!state.music || !bar || state.beatCount % 4 == 0) {
            lc.presets().apply(state.pendingPreset, state.level);
            state.pendingPreset = -1;
        }
    }

    private static void send(State state, LightControllerBlockEntity lc, long now) {
        // One packet is built with flags taken at this moment and sent to every qualifying player.
        LightStateS2C packet = new LightStateS2C(
                state.pos, state.beatCount, state.kickCount, state.kickStrength,
                state.lows, state.mids, state.highs, state.energy, state.bpm,
                state.flags(now));
        AABB area = area(state, lc);
        // Every player the level yields is checked, so the cost grows with the player count times
        // the updates sent.
        for (ServerPlayer player : state.level.m_6907_()) {
            Watch watch = WATCHERS.get(player.m_20148_());
            boolean watching = watch != null && watch.pos.equals(state.pos) && watch.until >= now;
            // Only players watching this controller or inside its area get the state.
            if (!watching && (area == null || !area.m_82390_(player.m_20182_()))) continue;
            Net.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * The bounding box of the controller's lights (or the controller itself
     * when it has none), widened by 96 blocks. Cached until
     * {@link #setDriven} forces a rebuild.
     */
    private static AABB area(State state, LightControllerBlockEntity lc) {
        if (state.areaVersion == -1) {
            List<BlockPos> lights = lc.getLights();
            if (lights.isEmpty()) {
                state.area = new AABB(state.pos).m_82400_(SEND_MARGIN);
            } else {
                // Bounding box over block corners: the maximum side adds 1 so the far block is
                // covered. For example lights at x 10 and x 20 give x 10..21 before widening.
                int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
                int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                for (BlockPos p : lights) {
                    x0 = Math.min(x0, p.m_123341_());
                    y0 = Math.min(y0, p.m_123342_());
                    z0 = Math.min(z0, p.m_123343_());
                    x1 = Math.max(x1, p.m_123341_());
                    y1 = Math.max(y1, p.m_123342_());
                    z1 = Math.max(z1, p.m_123343_());
                }
                state.area = new AABB(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1).m_82400_(SEND_MARGIN);
            }
            state.areaVersion = 0;
        }
        return state.area;
    }

    public static void tick(MinecraftServer server) {
        long now = server.m_129921_();
        // An explicit iterator lets stale states be removed during the loop.
        java.util.Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State state = it.next();
            // A state is dropped once its position fails the level check or no longer holds a
            // light controller.
            if (!state.level.m_46749_(state.pos)
                    || !(state.level.m_7702_(state.pos) instanceof LightControllerBlockEntity lc)) {
                it.remove();
                continue;
            }
            // After more than 30 silent ticks the music is marked off. The lights are queued, and
            // onStop is applied immediately and sent.
            if (state.music && now - state.lastInfo > STALE_TICKS) {
                state.music = false;
                state.breakdown = false;
                // The music stopped, so the tempo is over too — and with it
                // the tap indicator the client would otherwise keep flashing.
                state.tapBpm = 0;
                queueLook(state.level, lc.getLights());
                request(lc, state, lc.presets().onStop, true);
                send(state, lc, now);
            } else if (state.music && !state.breakdown && now - state.lastKick > BREAKDOWN_TICKS) {
                state.breakdown = true;
                request(lc, state, lc.presets().onBreakdown, false);
            }
            if (state.tapped()) {
                // Count beats off the anchor, catching up whole beats — so a
                // lagging tick loop never slips the grid, however long a stall.
                long periodNanos = (long) (60_000_000_000D / state.tapBpm);
                // Integer division counts whole elapsed beats. For example 1.7 s at 120 BPM gives
                // 3. If several beats have passed since the last tick, tapBeats jumps to the total
                // but onBeat runs only once.
                long beats = (System.nanoTime() - state.tapAnchor) / periodNanos;
                if (beats > state.tapBeats) {
                    state.tapBeats = beats;
                    onBeat(lc, state);
                    send(state, lc, now);
                }
            }
            // Send once more when a timed effect runs out.
            if (now == state.blackoutUntil || now == state.strobeUntil
                    || now == state.flashUntil || now == state.fogUntil
                    || now == state.burstUntil) {
                send(state, lc, now);
            }
        }
        WATCHERS.values().removeIf(w -> w.until < now);

        for (Map.Entry<ServerLevel, LongArrayFIFOQueue> entry : LIGHT_QUEUE.entrySet()) {
            ServerLevel level = entry.getKey();
            LongArrayFIFOQueue queue = entry.getValue();
            // At most 256 lights per level are refreshed each tick, and the rest wait for later
            // ticks. Entries that are unloaded, not lights or without a controller are dequeued
            // and dropped.
            for (int i = 0; i < LOOK_UPDATES_PER_TICK && !queue.isEmpty(); i++) {
                BlockPos pos = BlockPos.m_122022_(queue.dequeueLong());
                if (!level.m_46749_(pos)) continue;
                if (!(level.m_7702_(pos) instanceof PartyLightBlockEntity light)) continue;
                if (light.getLightController() == null) continue;
                State state = STATES.get(light.getLightController().m_121878_());
                // The flag follows the light's current controller. A missing state counts as no
                // music.
                light.setMusicOn(state != null && state.music);
            }
        }
    }

    public static float bpmOf(BlockPos lightController) {
        State state = STATES.get(lightController.m_121878_());
        // 0 when no state exists for that controller yet.
        return state == null ? 0 : state.bpm;
    }

    private static void queueLook(ServerLevel level, List<BlockPos> lights) {
        LongArrayFIFOQueue queue = LIGHT_QUEUE.computeIfAbsent(level, l -> new LongArrayFIFOQueue());
        // No de-duplication happens here, so a light queued twice is refreshed twice.
        for (BlockPos pos : lights) queue.enqueue(pos.m_121878_());
    }

    public static void clear() {
        // All driver state sits in these static maps keyed by level or position. It persists
        // between calls until this clears it.
        DRIVEN.clear();
        RECHECK.clear();
        STATES.clear();
        LIGHT_QUEUE.clear();
        WATCHERS.clear();
    }
}
