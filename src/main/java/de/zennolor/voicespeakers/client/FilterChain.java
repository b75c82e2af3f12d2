/*
 * Applies a speaker's low and high cut to one 48 kHz mono signal: a high-pass at the low cut and a
 * low-pass at the high cut, each a single RBJ biquad with Butterworth Q. A cut at its SpeakerMath
 * limit (20 Hz low, 20000 Hz high) is off, and with both off the chain is bypassed. The biquad
 * states persist between process calls, so consecutive frames form one continuous stream;
 * setRange keeps them when the range is unchanged.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.SpeakerMath;

/**
 * Per-source band limiting for speaker playback. Biquad is also used on its
 * own by the beat detector, usually as cascaded pairs for steeper slopes.
 */
final class FilterChain {

    static final double SAMPLE_RATE = 48000.0;

    private final Biquad highPass = new Biquad();
    private final Biquad lowPass = new Biquad();
    /**
     * Start at the limits, so a fresh chain is bypassed until setRange asks for a cut.
     */
    private int lowCut = SpeakerMath.MIN_HZ;
    private int highCut = SpeakerMath.MAX_HZ;

    /**
     * Called on every source sync; only a changed cut recomputes its stage, and a stage that is
     * switched on starts from a cleared state.
     */
    void setRange(int lowCutHz, int highCutHz) {
        if (lowCutHz != lowCut) {
            if (!highPassOn()) highPass.reset();
            lowCut = lowCutHz;
            if (highPassOn()) highPass.highPass(lowCutHz);
        }
        if (highCutHz != highCut) {
            if (!lowPassOn()) lowPass.reset();
            highCut = highCutHz;
            if (lowPassOn()) lowPass.lowPass(highCutHz);
        }
    }

    /** A low cut at its limit is off. */
    private boolean highPassOn() {
        return lowCut > SpeakerMath.MIN_HZ;
    }

    /** A high cut at its limit is off. */
    private boolean lowPassOn() {
        return highCut < SpeakerMath.MAX_HZ;
    }

    /** True when neither cut is active; process would then only copy. */
    boolean isBypass() {
        return !highPassOn() && !lowPassOn();
    }

    /**
     * Filters the first n samples of in into out, rounded and clamped to the short range.
     */
    void process(short[] in, short[] out, int n) {
        for (int i = 0; i < n; i++) {
            double x = in[i];
            if (highPassOn()) x = highPass.process(x);
            if (lowPassOn()) x = lowPass.process(x);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(x)));
        }
    }

    /**
     * One second-order section at 48 kHz (transposed direct form II). A new Biquad passes the
     * signal unchanged until lowPass or highPass sets its coefficients.
     */
    static final class Biquad {
        // Butterworth: flat pass band, -3 dB at the corner, 12 dB per octave.
        private static final double Q = Math.sqrt(0.5);

        private double b0 = 1, b1, b2, a1, a2;
        private double z1, z2;

        /** Sets the coefficients; the state is kept. */
        void lowPass(double hz) {
            double cos = Math.cos(2 * Math.PI * hz / SAMPLE_RATE);
            double alpha = Math.sin(2 * Math.PI * hz / SAMPLE_RATE) / (2 * Q);
            set((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        }

        void highPass(double hz) {
            double cos = Math.cos(2 * Math.PI * hz / SAMPLE_RATE);
            double alpha = Math.sin(2 * Math.PI * hz / SAMPLE_RATE) / (2 * Q);
            set((1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
        }

        private void set(double nb0, double nb1, double nb2, double a0, double na1, double na2) {
            b0 = nb0 / a0;
            b1 = nb1 / a0;
            b2 = nb2 / a0;
            a1 = na1 / a0;
            a2 = na2 / a0;
        }

        double process(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }

        /** Clears the state, keeping the coefficients. */
        void reset() {
            z1 = 0;
            z2 = 0;
        }
    }
}
