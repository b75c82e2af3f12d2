/*
 * Scales frames in place, one call per 20 ms frame; FRAME_SECONDS assumes that rate. Each call
 * takes the mean power over all lanes and folds it into a running loudness, moves the slow gain a
 * limited step toward the target, and then applies manual gain times auto gain under a peak
 * limiter. loudnessDb, gainDb and limiter carry across calls; reset() starts over.
 */
package de.zennolor.voicespeakers.client;

/**
 * Keeps the signal at a steady loudness regardless of how hot the capture
 * device is set. Two mechanisms work together:
 *
 * <ul>
 *   <li>A slow loudness control measures the average energy and steers the
 *   gain so a quiet source is boosted and a hot one is turned down.</li>
 *   <li>A limiter with instant attack and smooth release keeps the peaks
 *   below the ceiling.</li>
 * </ul>
 */
final class AutoVolume {

    /** Loudness the signal is steered towards, in dBFS. */
    private static final double TARGET_DB = -16.0;

    /** Below this average the input counts as silence and the gain is held. */
    private static final double SILENCE_DB = -55.0;

    /** Automatic gain is limited to this range. */
    private static final double MIN_GAIN_DB = -18.0;
    private static final double MAX_GAIN_DB = 24.0;

    /** Averaging window of the loudness measurement. */
    private static final double MEASURE_SECONDS = 3.0;

    /** Gain changes per second; turning down is faster than turning up. */
    private static final double UP_DB_PER_SECOND = 4.0;

    private static final double DOWN_DB_PER_SECOND = 12.0;

    /** Headroom under full scale for the limiter. */
    private static final double CEILING = 0.89; // about -1 dBFS

    /** Limiter release: recovers this fraction of the remaining reduction per frame. */
    private static final double LIMITER_RELEASE = 0.15;

    private static final double FRAME_SECONDS = 0.02;

    /**
     * NaN marks no measurement yet, so the first frame above silence sets the loudness directly.
     */
    private double loudnessDb = Double.NaN;
    private double gainDb = 0.0;
    /** Current limiter gain, 0..1. */
    private double limiter = 1.0;

    void reset() {
        loudnessDb = Double.NaN;
        gainDb = 0.0;
        limiter = 1.0;
    }

    /** The slow automatic adjustment alone, in dB. */
    float gainDb() {
        return (float) gainDb;
    }

    /**
     * Measures, adjusts and limits one frame in place, applying the manual
     * gain as well.
     */
    void process(short[][] frame, int channels, int samples, float manualGain) {
        double sum = 0;
        for (int c = 0; c < channels; c++) {
            short[] data = frame[c];
            for (int i = 0; i < samples; i++) {
                double x = data[i] / 32768.0;
                sum += x * x;
            }
        }
        // Mean square over all samples; 1e-12 keeps the log finite on digital silence (about -120
        // dB), and Math.max guards against a zero count.
        double db = 10 * Math.log10(sum / Math.max(1, channels * samples) + 1e-12);

        // Silence holds the gain.
        if (db > SILENCE_DB) {
            // About 0.0066 per frame, a 3 s time constant.
            double alpha = 1 - Math.exp(-FRAME_SECONDS / MEASURE_SECONDS);
            loudnessDb = Double.isNaN(loudnessDb) ? db : loudnessDb + alpha * (db - loudnessDb);
            // E.g. loudness -30 gives +14 dB, -45 is capped at +24, and -5 gives -11.
            double wanted = Math.max(MIN_GAIN_DB, Math.min(MAX_GAIN_DB, TARGET_DB - loudnessDb));
            double rate = wanted > gainDb ? UP_DB_PER_SECOND : DOWN_DB_PER_SECOND;
            // Up to 0.08 dB up or 0.24 dB down per frame; going from 0 to +14 dB takes 175 frames,
            // 3.5 s.
            double step = rate * FRAME_SECONDS;
            gainDb += Math.max(-step, Math.min(step, wanted - gainDb));
        }

        double gain = manualGain * Math.pow(10, gainDb / 20);
        int peak = 0;
        for (int c = 0; c < channels; c++) {
            short[] data = frame[c];
            for (int i = 0; i < samples; i++) {
                peak = Math.max(peak, Math.abs(data[i]));
            }
        }
        // The gain the peak allows, and the glide to reach or relax to it.
        // Instant attack: a peak must never reach the encoder uncut.
        double needed = peak == 0 ? 1.0 : Math.min(1.0, CEILING * 32768.0 / (peak * gain));
        double from = limiter;
        // Release example: a limiter at 0.5 moves to 0.575, but never above needed.
        double to = needed < limiter ? needed : limiter + (1.0 - limiter) * LIMITER_RELEASE;
        to = Math.min(to, needed);
        limiter = to;

        // The limiter gain ramps across the frame instead of stepping.
        for (int c = 0; c < channels; c++) {
            short[] data = frame[c];
            for (int i = 0; i < samples; i++) {
                double l = from + (to - from) * (i + 1) / samples;
                // When the limiter drops, the ramp starts above needed; the min caps every sample
                // at needed, so attack takes effect from the first sample.
                long v = Math.round(data[i] * gain * Math.min(l, needed));
                data[i] = (short) Math.max(-32768, Math.min(32767, v));
            }
        }
    }
}
