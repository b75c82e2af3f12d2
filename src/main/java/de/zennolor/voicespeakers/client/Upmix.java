/*
 * Turns one block of multichannel 16-bit samples into the nine fixed output signals. Input with
 * six or more channels is copied through to matching outputs, and a clamped average fills MIX.
 * Mono or stereo input is spread across all outputs, with the back pair fed from a
 * BACK_DELAY-sample ring buffer. The buffer and delayPos persist between process calls, so
 * consecutive blocks form one continuous stream until reset clears them.
 */
package de.zennolor.voicespeakers.client;

import java.util.Arrays;

/**
 * Spreads stereo, 5.1 or 7.1 input over the SIGNALS output channels. For
 * stereo input the back channels are derived from a delayed cross-mix.
 */
public final class Upmix {

    public static final int SIGNALS = 9;
    public static final int FRONT_LEFT = 0;
    public static final int MIX = 1;
    public static final int FRONT_RIGHT = 2;
    public static final int CENTER = 3;
    public static final int SUB = 4;
    public static final int SURROUND_LEFT = 5;
    public static final int SURROUND_RIGHT = 6;
    public static final int BACK_LEFT = 7;
    public static final int BACK_RIGHT = 8;

    /** Delay of the derived back channels, in samples. */
    private static final int BACK_DELAY = 576;

    /**
     * Read and written at the same delayPos: each slot is read before being overwritten, so the
     * back outputs lag the input by exactly BACK_DELAY samples.
     */
    private final short[] delayLeft = new short[BACK_DELAY];
    private final short[] delayRight = new short[BACK_DELAY];
    private int delayPos;

    public void reset() {
        Arrays.fill(delayLeft, (short) 0);
        Arrays.fill(delayRight, (short) 0);
        delayPos = 0;
    }

    /**
     * @param in  the input channels (stereo, or
     *            fl, fr, c, lfe, rl, rr, sl, sr)
     * @param out the SIGNALS output channels, written entirely
     * @return the number of valid samples
     */
    public int process(short[][] in, short[][] out) {
        // Only as many samples as the shortest input channel and out[0] allow are processed; the
        // other output arrays must be at least that long.
        int n = out[0].length;
        for (short[] channel : in) {
            n = Math.min(n, channel.length);
        }
        if (in.length >= 6) {
            boolean seven = in.length >= 8;
            short[] fl = in[0];
            short[] fr = in[1];
            short[] c = in[2];
            short[] lfe = in[3];
            // With eight channels, the side pair is in[6]/in[7] and in[4]/in[5] feed the back
            // outputs; with six, in[4]/in[5] feed both the surround and the back outputs.
            short[] sl = seven ? in[6] : in[4];
            short[] sr = seven ? in[7] : in[5];
            short[] bl = in[4];
            short[] br = in[5];
            for (int i = 0; i < n; i++) {
                out[FRONT_LEFT][i] = fl[i];
                out[FRONT_RIGHT][i] = fr[i];
                out[CENTER][i] = c[i];
                out[SUB][i] = lfe[i];
                out[SURROUND_LEFT][i] = sl[i];
                out[SURROUND_RIGHT][i] = sr[i];
                out[BACK_LEFT][i] = bl[i];
                out[BACK_RIGHT][i] = br[i];
                // The sum is an int, so up to seven shorts cannot overflow. Example: 5.1 input
                // with fl=fr=c=sl=sr=3000 gives 15000/3 = 5000 for MIX.
                int sum = fl[i] + fr[i] + c[i] + sl[i] + sr[i] + (seven ? bl[i] + br[i] : 0);
                out[MIX][i] = clamp(sum / (seven ? 4.0 : 3.0));
            }
        } else {
            short[] l = in[0];
            // Mono input uses its single channel for both sides.
            short[] r = in.length > 1 ? in[1] : in[0];
            for (int i = 0; i < n; i++) {
                // Halving the int sum keeps the average of two shorts inside the short range.
                short mid = (short) ((l[i] + r[i]) >> 1);
                out[FRONT_LEFT][i] = l[i];
                out[FRONT_RIGHT][i] = r[i];
                out[SURROUND_LEFT][i] = l[i];
                out[SURROUND_RIGHT][i] = r[i];
                out[CENTER][i] = mid;
                out[MIX][i] = mid;
                out[SUB][i] = mid;
                // delayed cross-mix, the opposite side partly subtracted
                out[BACK_LEFT][i] = delayLeft[delayPos];
                out[BACK_RIGHT][i] = delayRight[delayPos];
                // Example: l=10000 and r=0 store 8000 on the left and -3000 on the right, and
                // these come out BACK_DELAY samples later.
                delayLeft[delayPos] = clamp(0.8 * l[i] - 0.3 * r[i]);
                delayRight[delayPos] = clamp(0.8 * r[i] - 0.3 * l[i]);
                delayPos = (delayPos + 1) % BACK_DELAY;
            }
        }
        return n;
    }

    /**
     * Rounds to the nearest value and saturates instead of wrapping; for example, 40000.0 becomes
     * 32767.
     */
    private static short clamp(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }
}
