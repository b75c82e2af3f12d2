/*
 * Holds, per light controller, the latest synced audio analysis and show holds next to their local
 * twins, and turns them into the 0..15 levels that member lights display. update overwrites the
 * synced fields from one set of values and stamps the receive time. The setLocal methods flip the
 * local switches, and power, strobeGate, fogLevel and the held queries combine both sources.
 * Synced holds count only while the last update is under 1.5 seconds old, while local ones last
 * until switched off. The shared map is only touched inside synchronized static methods.
 */
package de.zennolor.voicespeakers.audio;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

/**
 * Cache of the latest music and hold state per light controller, keyed by the
 * controller's packed position. Member lights sample it through the static accessors.
 */
public final class LightStateCache {
    /** How long a kick or beat event stays lit. */
    private static final long FLASH_NANOS = 110_000_000L;
    /** Synced state older than this no longer counts. */
    private static final long STALE_NANOS = 1_500_000_000L;

    /** Game time driving the strobe blink. */
    private static volatile long gameTime;

    public static void setGameTime(long t) {
        gameTime = t;
    }

    /** The strobe blink: on for even game ticks, off for odd ones. */
    private static int strobe() {
        return (gameTime & 1L) == 0 ? 15 : 0;
    }

    public static final class State {
        // analysis
        int beatCount;
        int kickCount;
        int kickStrength;
        int lows;
        int mids;
        int highs;
        int energy;
        float bpm;
        boolean music;
        // synced holds and cues, with their local twins
        boolean blackout;
        boolean strobe;
        boolean tapped;
        boolean localBlackout;
        boolean localStrobe;
        boolean localFlash;
        boolean flash;
        boolean localFog;
        boolean fog;
        boolean localBurst;
        boolean burst;
        boolean localDark;
        long localDarkAt;
        boolean darkLatched;
        /**
         * These start far in the past, so level() reports both flashes as expired until the first
         * counter change.
         */
        long beatAt = Long.MIN_VALUE / 2;
        long kickAt = Long.MIN_VALUE / 2;
        /**
         * nanoTime of the last update; every freshness check measures from this value.
         */
        long received;

        public float bpm() {
            return bpm;
        }

        /** Whether the BPM was tapped. */
        public boolean tapped() {
            return tapped;
        }

        /** Music is on and the state is fresh. */
        public boolean live() {
            return music && System.nanoTime() - received < STALE_NANOS;
        }

        /** 0 kick, 1 beat (both lit at least 8 for a short while), 2 lows, 3 mids, 4 highs, else energy. */
        public int level(int which) {
            return switch (which) {
                // Example: a kick counted 50 ms ago with strength 3 gives 8, while one counted 200
                // ms ago gives 0. The beat flash takes its height from the lows band.
                case 0 -> System.nanoTime() - kickAt < FLASH_NANOS ? Math.max(8, kickStrength) : 0;
                case 1 -> System.nanoTime() - beatAt < FLASH_NANOS ? Math.max(8, lows) : 0;
                case 2 -> lows;
                case 3 -> mids;
                case 4 -> highs;
                default -> energy;
            };
        }
    }

    private static final Long2ObjectOpenHashMap<State> STATES = new Long2ObjectOpenHashMap<>();

    private LightStateCache() {
        // all usage goes through the static accessors
    }

    public static synchronized void update(long controller, int beatCount, int kickCount, int kickStrength,
                                           int lows, int mids, int highs, int energy, float bpm, int musicFlags) {
        var s = STATES.computeIfAbsent(controller, k -> new State());
        long now = System.nanoTime();
        // The time is stamped only when a counter changes, so a repeated packet with the same
        // counts does not restart the flash.
        if (beatCount != s.beatCount) s.beatAt = now;
        if (kickCount != s.kickCount) s.kickAt = now;
        s.beatCount = beatCount;
        s.kickCount = kickCount;
        s.kickStrength = kickStrength;
        s.lows = lows;
        s.mids = mids;
        s.highs = highs;
        s.energy = energy;
        s.bpm = bpm;
        // flags: music, blackout, strobe, tapped, flash, dark, fog, burst
        s.music = (musicFlags & 1) != 0;
        s.blackout = (musicFlags & 2) != 0;
        s.strobe = (musicFlags & 4) != 0;
        s.tapped = (musicFlags & 8) != 0;
        s.flash = (musicFlags & 16) != 0;
        s.darkLatched = (musicFlags & 32) != 0;
        s.fog = (musicFlags & 64) != 0;
        s.burst = (musicFlags & 128) != 0;
        // an unlatched local dark expires after half a second
        if (s.localDark && !s.darkLatched && now - s.localDarkAt > 500_000_000L) s.localDark = false;
        s.received = now;
    }

    public static synchronized State get(long controller) {
        return STATES.get(controller);
    }

    /** The 0..15 power a light on this controller shows for the given source, holds included. */
    public static synchronized int power(long controller, PartyLightBlockEntity.Source src) {
        var s = STATES.get(controller);
        if (s == null) return 0;
        boolean live = System.nanoTime() - s.received < STALE_NANOS;
        // Without any strobe the base level is returned unchanged.
        if (!(s.localStrobe || (live && s.strobe))) return basePower(s, src, live);
        // While strobing a dark light is forced full on; strobeGate supplies the blink.
        int base = basePower(s, src, live);
        // Example: blackout plus strobe gives a base of 0, so 15 is returned and the blink alone
        // makes the light flash.
        return base > 0 ? base : 15;
    }

    /** 0 when not strobing, else the blink parity (1 = on, 2 = off). */
    public static synchronized int strobeGate(long controller) {
        var s = STATES.get(controller);
        if (s == null) return 0;
        boolean live = System.nanoTime() - s.received < STALE_NANOS;
        if (!(s.localStrobe || (live && s.strobe))) return 0;
        // Even game ticks give 1 and odd ones give 2.
        return strobe() > 0 ? 1 : 2;
    }

    /** The flash/blackout/music path without the strobe gate. Flash wins over blackout. */
    private static int basePower(State s, PartyLightBlockEntity.Source src, boolean live) {
        // The order matters: flash wins first, then blackout or dark, and only then the music
        // path, which also needs the music flag.
        if (s.localFlash || (live && s.flash)) return 15;
        if (s.localBlackout || s.localDark || (live && s.blackout)) return 0;
        // State that is stale, or has music off, yields 0 even when no hold is active.
        if (!s.live()) return 0;
        return switch (src) {
            case KICK -> s.level(0);
            case BEAT -> s.level(1);
            case LOWS -> s.lows;
            case MIDS -> s.mids;
            case HIGHS -> s.highs;
            case ENERGY -> s.energy;
        };
    }

    /** Low byte of the kick count (for KICK) or beat count. */
    public static synchronized int steps(long controller, PartyLightBlockEntity.Source src) {
        var s = STATES.get(controller);
        if (s == null) return 0;
        // Example: a beat count of 300 gives 44, which matches the single steps byte LightSync
        // sends per light.
        return (src == PartyLightBlockEntity.Source.KICK ? s.kickCount : s.beatCount) & 0xFF;
    }

    /** Local fog switch; switching it off also clears the synced fog. */
    public static synchronized void setLocalFog(long controller, boolean on) {
        var s = STATES.computeIfAbsent(controller, k -> new State());
        s.localFog = on;
        // Clearing the synced flag makes the switch-off take effect at once; the next update sets
        // the flag again from its own flags.
        if (!on) s.fog = false;
    }

    /** Whether fog is held locally or by a fresh synced state. */
    public static synchronized boolean fogHeld(long controller) {
        var s = STATES.get(controller);
        return s != null && (s.localFog || (s.fog && System.nanoTime() - s.received < STALE_NANOS));
    }

    /** Local burst switch; switching it off also clears the synced burst. */
    public static synchronized void setLocalBurst(long controller, boolean on) {
        var s = STATES.computeIfAbsent(controller, k -> new State());
        s.localBurst = on;
        if (!on) s.burst = false;
    }

    /** Whether a burst is held locally or by a fresh synced state. */
    public static synchronized boolean burstHeld(long controller) {
        var s = STATES.get(controller);
        return s != null && (s.localBurst || (s.burst && System.nanoTime() - s.received < STALE_NANOS));
    }

    /** 15 while fog is held, -1 without live music, otherwise the music level of the source. */
    public static synchronized int fogLevel(long controller, PartyLightBlockEntity.Source src) {
        var s = STATES.get(controller);
        // Returning -1 instead of 0 tells the caller there is no state or no live music, not a
        // zero level.
        if (s == null) return -1;
        boolean live = System.nanoTime() - s.received < STALE_NANOS;
        if (s.localFog || (live && s.fog)) return 15;
        if (!s.live()) return -1;
        return switch (src) {
            case KICK -> s.level(0);
            case BEAT -> s.level(1);
            case LOWS -> s.lows;
            case MIDS -> s.mids;
            case HIGHS -> s.highs;
            case ENERGY -> s.energy;
        };
    }

    /**
     * Sets both local holds together. Turning one off also clears its synced twin until the next
     * update.
     */
    public static synchronized void setLocalHold(long controller, boolean blackout, boolean strobe) {
        var s = STATES.computeIfAbsent(controller, k -> new State());
        s.localBlackout = blackout;
        s.localStrobe = strobe;
        if (!blackout) s.blackout = false;
        if (!strobe) s.strobe = false;
    }

    /** Local flash and dark; switching flash off also clears the synced flash. */
    public static synchronized void setLocalFlash(long controller, boolean flash, boolean dark) {
        var s = STATES.computeIfAbsent(controller, k -> new State());
        s.localFlash = flash;
        if (!flash) s.flash = false;
        s.localDark = dark;
        // The time is stamped on every call, so the half-second dark expiry in update counts from
        // the most recent call.
        s.localDarkAt = System.nanoTime();
    }

    /** Whether a controller contributes nothing: no live music and no hold active. */
    public static synchronized boolean idle(long controller) {
        var s = STATES.get(controller);
        // Fog and burst are not counted as holds here, so a controller with only fog held and no
        // live music still reads as idle.
        return s == null || (!s.live() && !holdActiveUnlocked(s));
    }

    /**
     * Both callers already hold the class lock; this only reads the given state.
     */
    private static boolean holdActiveUnlocked(State s) {
        boolean fresh = System.nanoTime() - s.received < STALE_NANOS;
        return s.localBlackout || s.localStrobe || s.localFlash || s.localDark || (fresh && (s.blackout || s.strobe || s.flash));
    }

    /** Whether a controller has a blackout, strobe, flash or dark hold active. */
    public static synchronized boolean holdActive(long controller) {
        var s = STATES.get(controller);
        if (s == null) return false;
        return holdActiveUnlocked(s);
    }

    public static synchronized void clear() {
        STATES.clear();
    }
}
