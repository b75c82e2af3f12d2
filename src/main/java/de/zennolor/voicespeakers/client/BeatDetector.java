/*
 * Turns 16-bit mono samples into a beat grid, kick events and display levels, one 480-sample hop
 * at a time. Each sample of a hop runs through a 150 Hz low-pass, the three zone bands, the eight
 * octave bands and the kick and punch filter chains. At the end of the hop, kickHop decides
 * whether a kick fired, and the onset, energy and kick rings take the hop's values at slot t %
 * HISTORY. Every 50 hops, estimate recomputes period and nextBeat from those rings. The kick
 * detector and the tracker share t, period, lastBeat, nextBeat and gridTrust: each reads what the
 * other writes.
 */
package de.zennolor.voicespeakers.client;

import java.util.Arrays;

/**
 * Real-time BPM and kick detection on mono 48 kHz audio, processed in 10 ms hops.
 * The positive rise of the log low-band energy forms an onset signal; every half
 * second its autocorrelation, weighted by a tempo prior around 120 BPM, yields the
 * tempo and the beat phase. A separate kick detector looks for sharp level rises in
 * a kick band and a punch band, checked against adaptive statistics and the beat
 * grid, and nudges the grid towards detected kicks. Also exposes lows/mids/highs
 * levels, an overall energy level and 8 octave band levels.
 */
public final class BeatDetector {

    /**
     * beat is true if any hop in the batch fired an audible grid tick, and kick is true if any hop
     * fired a kick. The lows, mids, highs and energy levels run from 0 to 15, bpm is 0 without a
     * tempo, kickStrength keeps its last value, and bands holds the 0..255 octave levels.
     */
    public record Result(boolean beat, int beatCount, int lows, int mids, int highs, int energy, float bpm,
            boolean kick, int kickCount, int kickStrength, int[] bands) {}

    /**
     * Nine edges give eight bands, each between two consecutive edges, for example 40-80 Hz up to
     * 5-10 kHz.
     */
    public static final int[] BAND_EDGES = {40, 80, 160, 320, 640, 1250, 2500, 5000, 10000};
    /**
     * Band.raw maps 0..30 dB below the band's reference onto 0..255.
     */
    public static final double RAW_RANGE_DB = 30;

    // hop size: 10 ms at 48 kHz
    private static final int HOP = 480;
    /**
     * 100 hops per second, so the onset history holds 600 hops and estimate waits for at least
     * 300.
     */
    private static final int HOPS_PER_SECOND = 1000 / 10;
    private static final int HISTORY = 6 * HOPS_PER_SECOND; // 6 s onset history
    private static final int MIN_HISTORY = 3 * HOPS_PER_SECOND;
    /**
     * These bound the autocorrelation search in estimate to lags floor(6000/200) = 30 up to
     * ceil(6000/70) = 86 hops.
     */
    private static final double MIN_BPM = 70.0;
    private static final double MAX_BPM = 200.0;
    // RMS below this counts as silence
    private static final double SILENCE_RMS = 150;

    // ---- kick detection ------------------------------------------------------------------
    // Level rises in a 40-150 Hz kick band and a 90-180 Hz punch band, compared
    // against the mean and deviation of recent scores and against the recent kick peak.
    private final FilterChain.Biquad[] kickFilters =
            {highPass(40), highPass(40), lowPass(150), lowPass(150)};
    private final FilterChain.Biquad[] punchFilters =
            {highPass(90), highPass(90), lowPass(180), lowPass(180)};
    /**
     * kickDb and punchDb hold the levels of the last three hops in dB, oldest first.
     */
    private static final int KICK_LOOKBACK = 3; // ~30 ms
    private final double[] kickDb = new double[KICK_LOOKBACK];
    private final double[] punchDb = new double[KICK_LOOKBACK];
    /**
     * The score mean and deviation cover 150 hops, which is 1.5 s.
     */
    private static final int KICK_STATS_HOPS = 150;
    private final double[] scoreHistory = new double[KICK_STATS_HOPS];
    private int scoreIndex;
    private double scoreSum;
    private double scoreSquares;
    private double kickSum;
    private double punchSum;
    private double kickPeakDb = -100;
    private int kickCooldown;
    private static final double KICK_MIN_SCORE_DB = 5;
    private static final double KICK_SCORE_SIGMAS = 1.6;
    private static final double KICK_GATE_DB = -12; // loud enough relative to local kick peak
    private static final double KICK_PEAK_FALL_DB = 0.04; // per hop
    /**
     * round(0.1 * 100) = 10 hops, so kicks are at least 100 ms apart.
     */
    private static final int KICK_REFRACTORY_HOPS = (int) Math.round(0.1 * HOPS_PER_SECOND);
    private static final double KICK_FLOOR_RMS = 120; // RMS, same scale as SILENCE_RMS
    // minimum punch-band level relative to the kick band
    private static final double KICK_MIN_TILT_DB = -7.0;
    /**
     * gridTrust of 4 or more counts as a trusted grid, and the value is clamped to -8..8.
     */
    private static final double GRID_LOCK = 4.0;
    private static final double GRID_TRUST_MAX = 8.0;
    /**
     * This counts the hops in the history whose kick weight exceeds 0.3.
     */
    private static final int MIN_KICKS_FOR_PHASE = 4;

    /**
     * Log low-band energy of the previous hop; its positive difference is the onset value.
     */
    private double previousLog;
    private static final double LOCK_TOLERANCE = 0.04; // relative period deviation that counts as agreement
    private static final int LOCK_AFTER = 16; // agreeing estimates before the tempo locks
    private static final int SWITCH_AFTER = 6; // consistent challengers needed to replace the lock
    private static final int OCTAVE_SWITCH_AFTER = 12; // same, for an octave-related challenger
    private static final int QUIET_NO_BEATS = 8; // silent hops after which no beats are reported
    private static final int QUIET_RESET = 30; // long silence: forget the old tempo
    private int kickCount;
    private int kickStrength;

    // ---- zone levels and octave bands ----------------------------------------------------
    // Lows/mids/highs split at 250 Hz and 2 kHz; octave bands follow BAND_EDGES.
    private final Band lows = new Band(lowPass(250), lowPass(250));
    private final Band mids = new Band(highPass(250), highPass(250), lowPass(2000), lowPass(2000));
    private final Band highs = new Band(highPass(2000), highPass(2000));
    /**
     * Filled in the constructor, one band per pair of BAND_EDGES.
     */
    private final Band[] octaves = new Band[BAND_EDGES.length - 1];

    /** Filtered band with an attack/decay envelope measured against a slowly decaying peak reference. */
    private static final class Band {
        /**
         * On a rise, the envelope covers 85% of the gap to the new RMS in one hop; falls use the
         * slower DECAY.
         */
        private static final double ATTACK = 0.85;
        private static final double DECAY = 1.0 - Math.exp(-0.11111111111111112);
        // per-hop decay of the reference the envelope is measured against
        private static final double REFERENCE_DECAY = Math.exp(-0.0025);
        // equalizer scaling: 15 dB window below the reference, lifted by a power curve;
        // envelopes below the floor read as silent
        static final double EQ_RANGE_DB = 15;
        static final double EQ_CURVE = 1.6;
        static final double EQ_FLOOR = 20;
        private final FilterChain.Biquad[] filters;
        private double envelope;
        private double reference = EQ_FLOOR;
        private double sum;

        /**
         * The filters are applied in the given order; each stage keeps its own state between
         * samples.
         */
        Band(FilterChain.Biquad... filters) {
            this.filters = filters;
        }

        void add(double x) {
            for (var filter : filters) {
                x = filter.process(x);
            }
            // Squared filtered samples accumulate until endHop turns them into an RMS.
            sum += x * x;
        }

        /**
         * The reference never drops below the envelope or EQ_FLOOR, so the dB value in raw and
         * level is at most 0. Every add for a hop must come before this call.
         */
        void endHop(int hop) {
            double rms = Math.sqrt(sum / hop);
            sum = 0;
            envelope += (rms - envelope) * (rms > envelope ? ATTACK : DECAY);
            reference = Math.max(envelope, Math.max(EQ_FLOOR, reference * REFERENCE_DECAY));
        }

        /**
         * Example: an envelope at half the reference gives -6.02 dB, then (30 - 6.02) / 30 = 0.80,
         * so 204.
         */
        int raw() {
            if (envelope < EQ_FLOOR) return 0;
            double db = 20 * Math.log10(envelope / reference);
            return (int) Math.round(255 * Math.max(0, Math.min(1, (db + RAW_RANGE_DB) / RAW_RANGE_DB)));
        }

        /**
         * Example: -6.02 dB gives (15 - 6.02) / 15 = 0.60, and 0.60^1.6 = 0.44, times 15 rounds to
         * 7. At the reference the level is 15.
         */
        int level() {
            if (envelope < EQ_FLOOR) return 0;
            double db = 20 * Math.log10(envelope / reference);
            double linear = Math.max(0, Math.min(1, (db + EQ_RANGE_DB) / EQ_RANGE_DB));
            return (int) Math.round(15 * Math.pow(linear, EQ_CURVE));
        }

        void reset() {
            envelope = 0;
            reference = EQ_FLOOR;
            sum = 0;
        }
    }

    /**
     * Each call builds a fresh Biquad, so no two chains share filter state.
     */
    private static FilterChain.Biquad lowPass(double hz) {
        var biquad = new FilterChain.Biquad();
        biquad.lowPass(hz);
        return biquad;
    }

    private static FilterChain.Biquad highPass(double hz) {
        var biquad = new FilterChain.Biquad();
        biquad.highPass(hz);
        return biquad;
    }
    /**
     * The reference for the overall energy level decays by this factor each hop, separately from
     * Band's reference.
     */
    private static final double REFERENCE_DECAY = 0.99995; // per hop
    /**
     * relativeLevel example: an envelope 20 dB under the reference gives (30 - 20) / 30 * 15 = 5.
     */
    private static final double LEVEL_RANGE_DB = 30; // 0..30 dB below reference -> 0..15
    private static final double ENERGY_SMOOTHING = 1.0 - Math.exp(-0.012499999999999999);
    private static final double SILENCE_FLOOR = 60; // energy envelope (RMS) below this reads as 0
    /**
     * This is added to nextBeat before a tick fires; at 0, ticks fire on the predicted hop itself.
     */
    private static final int LIGHT_LATENCY_HOPS = 0;

    /**
     * Low-band filter whose per-hop mean square drives the onset and energy rings.
     */
    private final FilterChain.Biquad lowPass;

    private final float[] onset = new float[HISTORY]; // positive rise of the log low-band energy
    private final float[] kickOnset = new float[HISTORY]; // kick candidate weight per hop
    private float kickCandidate;
    private final float[] energy = new float[HISTORY]; // low-band mean square per hop
    /**
     * Counts processed hops, so slot t % HISTORY is the oldest entry of each ring.
     */
    private long t; // hop counter
    private double energyMeanSquare;
    private double energyEnvelope;
    private double energyReference = SILENCE_FLOOR;
    private double period; // hops per beat, 0 = none yet
    private double gridTrust; // how consistently kicks land on the beat grid
    /**
     * Fractional hop index of the next grid tick; it is always moved past t after a tick or an
     * estimate.
     */
    private double nextBeat;
    private double lastBeat = -1e9; // hop of the last grid beat
    private int beatCount;
    private int quietHops; // consecutive silent hops

    /**
     * Octave i uses two high-pass stages at edge i and two low-pass stages at edge i + 1; for
     * example, band 0 covers 40 to 80 Hz.
     */
    public BeatDetector() {
        for (int i = 0; i < octaves.length; i++)
            octaves[i] = new Band(highPass(BAND_EDGES[i]), highPass(BAND_EDGES[i]),
                    lowPass(BAND_EDGES[i + 1]), lowPass(BAND_EDGES[i + 1]));
        lowPass = new FilterChain.Biquad();
        lowPass.lowPass(150);
    }

    /**
     * Clears the analysis state, filters and grid. beatCount, kickCount and kickStrength keep
     * their values.
     */
    public void reset() {
        Arrays.fill(onset, 0);
        Arrays.fill(kickOnset, 0);
        Arrays.fill(energy, 0);
        t = 0;
        previousLog = 0;
        energyMeanSquare = 0;
        energyEnvelope = 0;
        energyReference = SILENCE_FLOOR;
        lows.reset();
        mids.reset();
        highs.reset();
        for (var band : octaves) band.reset();
        period = 0;
        nextBeat = 0;
        lockedPeriod = 0;
        stableCount = 0;
        challengerCount = 0;
        lowPass.reset();
        for (var filter : kickFilters) filter.reset();
        for (var filter : punchFilters) filter.reset();
        // Filling with -100 dB makes the first audible hop show a large rise; the floor, score and
        // gate checks still apply to it.
        Arrays.fill(kickDb, -100);
        Arrays.fill(punchDb, -100);
        Arrays.fill(scoreHistory, 0);
        scoreSum = 0;
        scoreSquares = 0;
        kickSum = 0;
        punchSum = 0;
        kickPeakDb = -100;
        kickCooldown = 0;
        gridTrust = 0;
        lastBeat = -1e9;
    }

    /**
     * Needs a non-empty array, because values[0] seeds the minimum.
     */
    private static double min(double[] values) {
        double min = values[0];
        for (double v : values) min = Math.min(min, v);
        return min;
    }

    /**
     * Decides from the kick and punch sums of the finished hop whether a kick fired; calling it
     * also resets those sums. Example: the last three kick levels are 50, 55 and 58 dB and this
     * hop is at 66 dB, so flux = 16. With a punch rise of 10, score = 16 + 0.6 * 10 = 22.
     */
    private boolean kickHop() {
        double rms = Math.sqrt(kickSum / HOP);
        double db = 20 * Math.log10(rms + 1e-9);
        double punchDbNow = 20 * Math.log10(Math.sqrt(punchSum / HOP) + 1e-9);
        kickSum = 0;
        punchSum = 0;
        // rise over the quietest of the last three hops
        double flux = Math.max(0, db - min(kickDb));
        double punch = Math.max(0, punchDbNow - min(punchDb));
        System.arraycopy(kickDb, 1, kickDb, 0, KICK_LOOKBACK - 1);
        System.arraycopy(punchDb, 1, punchDb, 0, KICK_LOOKBACK - 1);
        kickDb[KICK_LOOKBACK - 1] = db;
        punchDb[KICK_LOOKBACK - 1] = punchDbNow;
        double score = flux + 0.6 * punch;
        // The mean and deviation are read before this hop's score enters the running sums, so each
        // hop is judged only against the previous 150. The variance is clamped at 0 against
        // rounding.
        double mean = scoreSum / KICK_STATS_HOPS;
        double deviation = Math.sqrt(Math.max(0, scoreSquares / KICK_STATS_HOPS - mean * mean));
        double old = scoreHistory[scoreIndex];
        scoreSum += score - old;
        scoreSquares += score * score - old * old;
        scoreHistory[scoreIndex] = score;
        scoreIndex = (scoreIndex + 1) % KICK_STATS_HOPS;
        // slowly falling peak of the kick band level, only fed above the floor
        kickPeakDb = Math.max(rms > KICK_FLOOR_RMS ? db : -100, kickPeakDb - KICK_PEAK_FALL_DB);
        // During cooldown the lookback, statistics and peak keep updating, so the next kick is
        // measured against fresh values.
        if (kickCooldown > 0) {
            kickCooldown--;
            return false;
        }
        // Example: mean 3 and deviation 2 give 3 + 1.6 * 2 = 6.2, which beats the 5 dB minimum.
        double threshold = Math.max(KICK_MIN_SCORE_DB, mean + KICK_SCORE_SIGMAS * deviation);
        double gate = kickPeakDb + KICK_GATE_DB;
        // near a predicted beat the checks relax, far from it they tighten
        double tilt = punchDbNow - db;
        double requiredTilt = KICK_MIN_TILT_DB;
        double offBeat = -1;
        if (period > 0) {
            // Distance to the nearest grid beat, as a fraction of the period. Example: period 50,
            // lastBeat 100, nextBeat 150, t 104 gives min(4, 46) / 50 = 0.08. That is under 0.12,
            // so the threshold shrinks by 30%, the gate drops 4 dB and the required tilt falls to
            // -10 dB.
            offBeat = Math.min(Math.abs(t - lastBeat), Math.abs(nextBeat - t)) / period;
            if (offBeat < 0.12) {
                threshold *= 0.7;
                gate -= 4;
                requiredTilt -= 3;
            } else if (offBeat > 0.25) {
                threshold *= 1.6;
                requiredTilt += 2;
            }
        }
        // absolute floor, score, level gate and spectral tilt must all pass
        if (rms < KICK_FLOOR_RMS || score < threshold || db < gate || tilt < requiredTilt) return false;
        // candidate weight from the tilt and the level relative to the kick peak
        kickCandidate = Math.max(0.0F, (float) Math.min(1, (tilt + 6) / 5)
                * (float) Math.min(1, Math.max(0, 1 + (db - kickPeakDb) / 12)));
        // offBeat stays -1 only when there is no period.
        if (offBeat < 0) {
            // no tempo yet: require a stricter tilt
            requiredTilt += 2;
            if (tilt < requiredTilt) return false;
        } else {
            boolean predicted = offBeat < 0.15;
            boolean wasTrusted = gridTrust >= GRID_LOCK;
            // A kick on the beat adds 1 and an off-beat kick subtracts 0.34, so about three
            // off-beat kicks cancel one on-beat kick.
            gridTrust = Math.max(-GRID_TRUST_MAX, Math.min(GRID_TRUST_MAX, gridTrust + (predicted ? 1 : -0.34)));
            // with a trusted grid, kicks far off the beat are rejected
            if (!predicted && offBeat > 0.30) {
                if (wasTrusted) return false;
            }
        }
        kickCooldown = KICK_REFRACTORY_HOPS;
        // 1..15, full strength at the kick peak
        kickStrength = (int) Math.max(1, Math.min(15, Math.round(15 + (db - kickPeakDb) * 15.0 / 12.0)));
        followKick();
        return true;
    }

    // ---- tracker --------------------------------------------------------------------------
    private int stableCount; // consecutive estimates agreeing with the current period
    /**
     * The most recent period that disagrees with the lock; challengerCount counts how often it has
     * repeated.
     */
    private double challengerPeriod;
    private int challengerCount;

    /** Feed any number of samples (analysed in whole hops); returns the live state after this batch. */
    public Result process(short[] samples) {
        boolean tick = false;
        boolean kick = false;
        for (int offset = 0; offset + HOP <= samples.length; offset += HOP) {
            double meanSquare = 0;
            double rawMeanSquare = 0;
            for (int i = offset; i < offset + HOP; i++) {
                double s = samples[i];
                double low = lowPass.process(s);
                meanSquare += low * low;
                rawMeanSquare += s * s;
                lows.add(s);
                mids.add(s);
                highs.add(s);
                for (var band : octaves) band.add(s);
                double kickValue = s;
                for (var filter : kickFilters) kickValue = filter.process(kickValue);
                kickSum += kickValue * kickValue;
                double bass = s;
                for (var filter : punchFilters) bass = filter.process(bass);
                punchSum += bass * bass;
            }
            // Cleared every hop, so a hop without a candidate stores 0 in kickOnset.
            kickCandidate = 0;
            if (kickHop()) {
                kick = true;
                kickCount++;
            }
            // Written before t increments, so this uses the same slot as onset and energy for this
            // hop.
            kickOnset[(int) (t % HISTORY)] = kickCandidate;
            lows.endHop(HOP);
            mids.endHop(HOP);
            highs.endHop(HOP);
            for (var band : octaves) band.endHop(HOP);
            meanSquare /= HOP;
            // The overall energy smooths the unfiltered mean square, not the low band.
            energyMeanSquare += (rawMeanSquare / HOP - energyMeanSquare) * ENERGY_SMOOTHING;
            energyEnvelope = Math.sqrt(energyMeanSquare);
            energyReference = Math.max(energyEnvelope, Math.max(SILENCE_FLOOR, energyReference * REFERENCE_DECAY));
            // compressed log energy; only its positive rise counts as onset
            double log = Math.log10(1.0 + meanSquare / 10_000);
            int slot = (int) (t % HISTORY);
            onset[slot] = (float) Math.max(0, log - previousLog);
            energy[slot] = (float) meanSquare;
            previousLog = log;
            t++;
            // short silence only mutes beats; long silence drops the tempo
            double rms = Math.sqrt(rawMeanSquare / HOP);
            if (rms < SILENCE_RMS) {
                quietHops++;
                // The == test fires once, on the 30th consecutive silent hop (0.3 s), and clears
                // the tempo and lock state.
                if (quietHops == QUIET_RESET) {
                    period = 0;
                    gridTrust = 0;
                    lockedPeriod = 0;
                    stableCount = 0;
                    challengerCount = 0;
                }
            } else {
                quietHops = 0;
            }
            // This runs every 50 hops (0.5 s), only after 3 s of history, and never after 8 or
            // more silent hops.
            if (t % (HOPS_PER_SECOND / 2) == 0 && t >= MIN_HISTORY && quietHops < QUIET_NO_BEATS) estimate();
            // The loop below moves nextBeat strictly past t, skipping missed beats, so a hop fires
            // at most one tick.
            if (period > 0 && t >= nextBeat + LIGHT_LATENCY_HOPS) { // grid tick, latency-compensated
                // during silence the grid keeps running without reporting beats
                boolean audible = quietHops < QUIET_NO_BEATS;
                tick |= audible;
                if (audible) beatCount++;
                lastBeat = nextBeat;
                while (nextBeat <= t) nextBeat += period;
            }
        }
        return new Result(tick, beatCount, lows.level(), mids.level(), highs.level(),
                relativeLevel(energyEnvelope, energyReference, LEVEL_RANGE_DB, SILENCE_FLOOR),
                period > 0 ? (float) (60 * HOPS_PER_SECOND / period) : 0, kick, kickCount, kickStrength, bandLevels());
    }

    private int[] bandLevels() {
        var values = new int[octaves.length];
        for (int i = 0; i < values.length; i++) values[i] = octaves[i].raw();
        return values;
    }

    /**
     * Values under silenceFloor read 0. Otherwise the dB below the reference maps linearly so that
     * 0 dB gives 15 and -rangeDb gives 0.
     */
    private static int relativeLevel(double value, double reference, double rangeDb, double silenceFloor) {
        if (value < silenceFloor) return 0;
        double db = 20 * Math.log10(value / reference);
        return (int) Math.max(0, Math.min(15, Math.round((db + rangeDb) / rangeDb * 15)));
    }

    /**
     * Builds the recent onset history oldest first and then chooses a period. It then either only
     * updates period or also places the grid via nextBeat.
     */
    private void estimate() {
        int n = (int) Math.min(t, HISTORY);
        double[] a = new double[n];
        double mean = 0;
        double moving = 0;
        for (int i = 0; i < n; i++) {
            int index = (int) ((t - n + i) % HISTORY);
            a[i] = onset[index];
            mean += a[i];
            // moving sums the last 100 hops of low-band mean square; its root is compared with
            // SILENCE_RMS below.
            if (i >= n - HOPS_PER_SECOND) moving += energy[index];
        }
        // Silence leaves no onset energy, yet noise can create small lagged
        // correlations: report no tempo instead.
        if (Math.sqrt(moving / HOPS_PER_SECOND) < SILENCE_RMS) {
            period = 0;
            return;
        }
        mean /= n;
        // With the mean removed, a constant onset level adds nothing to the correlation.
        for (int i = 0; i < n; i++) a[i] -= mean;

        int minLag = (int) Math.floor(HOPS_PER_SECOND * 60.0 / MAX_BPM);
        int maxLag = (int) Math.ceil(HOPS_PER_SECOND * 60.0 / MIN_BPM);
        // ACF only over the search lags plus one neighbour on each side
        double[] acf = new double[maxLag + 2];
        double energy = 0;
        for (int i = 0; i < n; i++) energy += a[i] * a[i];
        if (energy <= 0) {
            period = 0;
            return;
        }
        // log-Gaussian tempo prior centred on 120 BPM weights the autocorrelation
        int bestLag = -1;
        double bestScore = 0;
        for (int lag = minLag - 1; lag <= maxLag + 1; lag++) {
            double value = 0;
            for (int i = lag; i < n; i++) value += a[i] * a[i - lag];
            acf[Math.min(lag, acf.length - 1)] = value;
            if (lag < minLag || lag > maxLag) continue;
            double bpm = 60.0 * HOPS_PER_SECOND / lag;
            // Example: lag 50 is 120 BPM and gets prior 1. Lag 30 is 200 BPM, log2(200/120) =
            // 0.737, and exp(-0.5 * (0.737 / 0.9)^2) = 0.71.
            double ratio = Math.log(bpm / 120.0) / Math.log(2);
            double prior = Math.exp(-0.5 * (ratio / 0.9) * (ratio / 0.9));
            double score = value * prior;
            if (score > bestScore) {
                bestScore = score;
                bestLag = lag;
            }
        }
        // A peak under 5% of the zero-lag energy is too weak to count as a tempo.
        if (bestLag < 0 || acf[bestLag] / energy < 0.05) {
            period = 0;
            return;
        }
        boolean halvedByKicks = false;
        // if kicks repeat at half the lag as well, prefer the doubled tempo
        int half = (int) Math.round(bestLag / 2.0);
        if (half >= minLag && half + 1 < acf.length) {
            double full = kickCorrelation(n, bestLag);
            double halved = kickCorrelation(n, half);
            if (full > 0 && halved >= 0.6 * full) {
                halvedByKicks = true;
                bestLag = half;
                for (int lag = bestLag - 1; lag <= bestLag + 1; lag++) {
                    double value = 0;
                    for (int i = lag; i < n; i++) value += a[i] * a[i - lag];
                    acf[lag] = value;
                }
            }
        }
        // parabolic interpolation around the peak for a sub-hop period
        double left = acf[bestLag - 1];
        double center = acf[bestLag];
        double right = acf[bestLag + 1];
        double denominator = left - 2 * center + right;
        double offset = denominator != 0 ? 0.5 * (left - right) / denominator : 0;
        double newPeriod = bestLag + Math.max(-0.5, Math.min(0.5, offset));
        // lockTempo can return the locked period instead of the fresh estimate.
        newPeriod = lockTempo(newPeriod, halvedByKicks);

        // kick evidence for the phase
        double[] kickWeights = new double[n];
        int strong = 0;
        for (int i = 0; i < n; i++) {
            kickWeights[i] = kickOnset[(int) ((t - n + i) % HISTORY)];
            if (kickWeights[i] > 0.3) strong++;
        }
        // too few kicks on a trusted grid: keep the tempo, skip the phase correction
        if (strong < MIN_KICKS_FOR_PHASE && period > 0 && gridTrust >= GRID_LOCK) {
            period = newPeriod;
            return;
        }
        // Kick weights place the phase when at least four strong kicks exist; otherwise the
        // mean-removed onset is used.
        double[] phaseSource = strong >= MIN_KICKS_FOR_PHASE ? kickWeights : a;
        int phaseCount = (int) Math.ceil(newPeriod);
        int bestPhase = 0;
        double bestCoverage = -1;
        // Phase p puts grid points at n - 1 - p, n - 1 - p - period and so on back to the start,
        // summing the largest value within one hop of each point.
        for (int phase = 0; phase < phaseCount; phase++) {
            double coverage = 0;
            for (double position = n - 1 - phase; position >= 0; position -= newPeriod) {
                // +-1 hop window around each grid position
                int nearest = (int) Math.round(position);
                double window = Math.max(phaseSource[nearest],
                        Math.max(nearest > 0 ? phaseSource[nearest - 1] : phaseSource[nearest],
                                nearest < n - 1 ? phaseSource[nearest + 1] : phaseSource[nearest]));
                coverage += window;
            }
            if (coverage > bestCoverage) {
                bestCoverage = coverage;
                bestPhase = phase;
            }
        }
        // History index n - 1 is hop t - 1, so bestPhase counts back from the most recent hop.
        double lastTick = (t - 1) - bestPhase;
        double nearestAhead = lastTick + newPeriod;
        while (nearestAhead <= t) nearestAhead += newPeriod;
        if (period > 0) {
            // pull the running grid towards the fresh prediction
            double predicted = nearestAhead;
            double drift = predicted - nextBeat;
            // Wraps the drift into plus or minus half a period. Example: period 50, nextBeat 200,
            // predicted 240 gives drift 40, which wraps to -10. That is under 12.5, so it halves
            // to -5 and nextBeat becomes 195.
            if (drift > newPeriod / 2.0) drift -= newPeriod;
            else if (drift < -newPeriod / 2.0) drift += newPeriod;
            // small drift moves halfway; beyond a quarter period the grid jumps
            drift = Math.abs(drift) < newPeriod * 0.25 ? drift * 0.5 : drift;
            nextBeat += drift;
            while (nextBeat <= t) nextBeat += newPeriod;
        } else {
            nextBeat = nearestAhead;
        }
        period = newPeriod;
    }

    /**
     * Tempo lock: once enough consecutive estimates agree, the period locks and
     * agreeing estimates only move it slowly; a different period replaces it only
     * after enough consistent challengers.
     */
    private double lockedPeriod; // hops, 0 = no lock

    /**
     * Example: locked at 50, candidate 51 gives ratio 1.02, inside the tolerance, so the lock
     * moves to 50.2. Candidate 25 gives ratio 0.5, an octave away: it switches after two repeats
     * if the kicks backed the halving, otherwise after 12.
     */
    private double lockTempo(double candidate, boolean octaveRelation) {
        if (lockedPeriod <= 0) {
            if (period > 0 && Math.abs(candidate / period - 1) < LOCK_TOLERANCE) {
                stableCount++;
                if (stableCount >= LOCK_AFTER) lockedPeriod = candidate;
            } else {
                stableCount = 0;
            }
            return candidate;
        }
        double ratio = candidate / lockedPeriod;
        if (Math.abs(ratio - 1) < LOCK_TOLERANCE) {
            lockedPeriod += (candidate - lockedPeriod) * 0.2; // agreeing estimates move the lock slowly
            challengerCount = 0;
            return lockedPeriod;
        }
        // The window is plus or minus 0.08 around a doubled period but only plus or minus 0.02
        // around a halved one.
        boolean octaveAway = Math.abs(ratio - 2) < 0.08 || Math.abs(ratio - 0.5) < 0.02;
        boolean sameChallenger = challengerCount > 0 && Math.abs(candidate / challengerPeriod - 1) < LOCK_TOLERANCE;
        if (sameChallenger) challengerCount++;
        else {
            challengerPeriod = candidate;
            challengerCount = 1;
        }
        // a halved period backed by the kicks switches fastest
        int switchAfter = octaveAway
                ? octaveRelation && ratio < 1 ? 2 : OCTAVE_SWITCH_AFTER
                : SWITCH_AFTER;
        if (challengerCount >= switchAfter) {
            lockedPeriod = candidate;
            challengerCount = 0;
            return candidate;
        }
        return lockedPeriod;
    }

    /** Correlation of the kick evidence with itself at a lag, using the maximum in a +-1 hop window. */
    private double kickCorrelation(int n, int lag) {
        double sum = 0;
        for (int i = lag + 1; i < n; i++) {
            double current = kickOnset[(int) ((t - n + i) % HISTORY)];
            if (current <= 0) continue;
            double earlier = 0;
            for (int d = -1; d <= 1; d++) {
                int j = i - lag + d;
                if (j >= 0 && j < n) earlier = Math.max(earlier, kickOnset[(int) ((t - n + j) % HISTORY)]);
            }
            sum += current * earlier;
        }
        return sum;
    }

    /** Nudge the beat grid towards a kick close to a grid beat. */
    private void followKick() {
        if (period <= 0) return;
        double sinceLastBeat = t - lastBeat;
        double toNextBeat = nextBeat - t;
        if (sinceLastBeat >= 0 && sinceLastBeat < 0.2 * period) {
            double shift = 0.5 * sinceLastBeat;
            nextBeat += shift;
            lastBeat += shift;
        } else if (toNextBeat > 0 && toNextBeat < 0.2 * period) {
            nextBeat -= 0.5 * toNextBeat;
        }
    }
}
