/*
 * Keeps speaker settings inside fixed bounds and supplies per-mode defaults. Volume is held to
 * 0..100, range to 1..128 blocks, the low cut to 20..500 Hz and the high cut to 1000..20000 Hz, so
 * the two cuts can never cross. All helpers are pure static functions with no shared state.
 */
package de.zennolor.voicespeakers;

import de.zennolor.voicespeakers.block.SpeakerMode;

/**
 * Clamping and default helpers for speaker settings.
 */
public final class SpeakerMath {

    public static final int DEFAULT_VOLUME = 50;
    public static final int MIN_RANGE      = 1;
    public static final int MAX_RANGE      = 128;
    public static final int DEFAULT_RANGE  = 32;

    public static final int MIN_HZ = 20;
    public static final int MAX_HZ = 20000;
    /** Upper limit of the low cut. */
    public static final int LOW_CUT_MAX  = 500;
    /** Lower limit of the high cut. */
    public static final int HIGH_CUT_MIN = 1000;

    private SpeakerMath() {}

    public static int clampVolume(int v) {
        return Math.max(0, Math.min(100, v));
    }

    public static int clampRange(int r) {
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, r));
    }

    /**
     * Maps the old volume slider (0..100) to a 4..64 block radius.
     */
    public static int legacyRange(int volume) {
        // Volume is clamped first and then scaled linearly: 0 gives 4, 50 gives round(4 + 30) =
        // 34, and 100 gives 64. The result always lies inside the 1..128 range clamp, so that
        // clamp never changes it.
        return clampRange(Math.round(4f + 60f * clampVolume(volume) / 100f));
    }

    public static int clampLowCut(int hz) {
        return Math.max(MIN_HZ, Math.min(LOW_CUT_MAX, hz));
    }

    public static int clampHighCut(int hz) {
        return Math.max(HIGH_CUT_MIN, Math.min(MAX_HZ, hz));
    }

    /** Default cuts for a freshly placed speaker of the given mode. */
    public static int defaultLowCut(SpeakerMode mode) {
        // Modes other than SUB and CENTER fall through to the default band of 60..16000 Hz, while
        // SUB keeps only 20..120 Hz.
        return switch (mode) {
            case SUB -> 20;
            case CENTER -> 80;
            default -> 60;
        };
    }

    public static int defaultHighCut(SpeakerMode mode) {
        return switch (mode) {
            case SUB -> 120;
            case CENTER -> 20000;
            default -> 16000;
        };
    }

    /**
     * Linear gain in 0..1: volume 50 gives 0.5, and 150 is clamped to 100 and gives 1.0.
     */
    public static float gainFor(int volume) {
        return clampVolume(volume) / 100f;
    }
}
