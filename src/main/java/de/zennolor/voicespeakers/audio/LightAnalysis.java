/*
 * Turns eight raw frequency-band peaks into three smoothed 0..15 intensities for lows, mids and
 * highs, and holds the settings that shape that mapping. A Style fills the settings through
 * applyStyle, and save and load move them through a CompoundTag. load always ends in sanitize, so
 * the band split stays valid. levels keeps per-range held peaks between calls, so each instance
 * carries decay state and expects one call per update.
 */
package de.zennolor.voicespeakers.audio;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class LightAnalysis {

    /**
     * Band edges in Hz — band {@code i} spans {@code EDGES[i]}–{@code EDGES[i+1]}.
     */
    public static final int[] EDGES = {40, 80, 160, 320, 640, 1250, 2500, 5000, 10000};

    /**
     * Preset settings that applyStyle copies into the public fields. The constructor arguments are
     * label, sensitivity, fall, dynamics, lowsTo and midsTo, in that order.
     */
    public enum Style {
        TECHNO("Techno / House", 70, 35, 60, 3, 6),
        HIPHOP("Hip-Hop / Trap", 55, 55, 45, 2, 6),
        POP("Pop / Rock", 80, 45, 50, 3, 6),
        ALL("Everything", 65, 45, 50, 3, 6);

        public final String label;
        final int sensitivity;
        final int fall;
        final int dynamics;
        final int lowsTo;
        final int midsTo;
        Style(String label, int sensitivity, int fall, int dynamics, int lowsTo, int midsTo) {
            this.label = label;
            this.sensitivity = sensitivity;
            this.fall = fall;
            this.dynamics = dynamics;
            this.lowsTo = lowsTo;
            this.midsTo = midsTo;
        }
    }

    /**
     * These defaults equal the TECHNO preset, so a fresh instance matches
     * applyStyle(Style.TECHNO).
     */
    public Style style = Style.TECHNO;
    public int kickSensitivity = 70;   // 0..100
    public int fall = 35;              // 0..100 — how slowly held peaks drop
    public int dynamics = 60;          // 0..100 — input window width
    public int lowsTo = 3;             // band bounds, lows = [0,lowsTo)
    public int midsTo = 6;             // mids = [lowsTo,midsTo), highs = [midsTo,8)

    /**
     * Held level per range (0 lows, 1 mids, 2 highs), carried from one levels call to the next to
     * make peaks decay instead of drop.
     */
    private final double[] held = new double[3];

    public static LightAnalysis defaults() {
        return new LightAnalysis();
    }

    public void applyStyle(Style newStyle) {
        style = newStyle;
        kickSensitivity = newStyle.sensitivity;
        fall = newStyle.fall;
        dynamics = newStyle.dynamics;
        lowsTo = newStyle.lowsTo;
        midsTo = newStyle.midsTo;
    }

    /**
     * Clamp every setting into its valid range; called after loading so the
     * band bounds always stay ordered inside the eight bands.
     */
    public void sanitize() {
        // lowsTo is clamped before midsTo because midsTo's lower bound depends on it. For example
        // lowsTo 9 and midsTo 2 become 6 and 7, which leaves every range at least one band wide.
        kickSensitivity = clamp(kickSensitivity, 0, 100);
        fall = clamp(fall, 0, 100);
        dynamics = clamp(dynamics, 0, 100);
        lowsTo = clamp(lowsTo, 1, 6);
        midsTo = clamp(midsTo, lowsTo + 1, 7);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * The "Kick" slider mapped to a minimum kick strength (1..12). Inverted on
     * purpose: higher sensitivity = lower gate = more kicks counted.
     */
    public int minKickStrength() {
        // Worked: sensitivity 70 gives 1 + 0.30 * 11 = 4.3, rounded to 4. Sensitivity 100 gives 1
        // and sensitivity 0 gives 12.
        return (int) Math.round(1.0 + (100 - kickSensitivity) / 100.0 * 11.0);
    }

    /**
     * Raw band maxima (0..255) → three intensity levels (0..15). Dynamics sets
     * the input window; a higher Fall makes held peaks drop more slowly.
     */
    public int[] levels(int[] bands) {
        int[] out = new int[3];
        // Short or null input returns all zeros and leaves the held peaks untouched, so no decay
        // happens on such calls.
        if (bands == null || bands.length < 8) return out;
        // With lowsTo 3 and midsTo 6, lows use bands 0..2, mids 3..5 and highs 6..7.
        int[][] ranges = {{0, lowsTo}, {lowsTo, midsTo}, {midsTo, 8}};
        // Dynamics narrows the window. At 60 it gives 30 - 13.2 = 16.8 dB, at 0 the full 30 dB,
        // and at 100 only 8 dB.
        double rangeDb = RAW_RANGE_DB - dynamics * 0.22;
        // Per-call decay of a held peak. Fall 35 gives 15 * 0.65² + 0.3 ≈ 6.64, and fall 100
        // leaves only the 0.3 floor.
        double step = 15.0 * Math.pow(1.0 - fall / 100.0, 2) + 0.3;
        for (int r = 0; r < 3; r++) {
            int raw = 0;
            for (int b = ranges[r][0]; b < ranges[r][1]; b++) raw = Math.max(raw, bands[b]);
            double level = 0;
            if (raw > 0) {
                // Raw values map linearly onto -30..0 dB. Anything below the window floors at x =
                // 0: with dynamics 60, raw at or below about 112 gives level 0, and raw 255 gives
                // x = 1, so level 15.
                double db = raw / 255.0 * RAW_RANGE_DB - RAW_RANGE_DB;
                double x = Math.max(0, Math.min(1, (db + rangeDb) / rangeDb));
                level = 15.0 * Math.pow(x, CURVE);
            }
            // A held 15 with step 6.64 falls to 8.36, then 1.72, then 0 over silent calls. A
            // louder new level replaces it at once.
            held[r] = Math.max(level, held[r] - step);
            out[r] = (int) Math.round(held[r]);
        }
        return out;
    }

    /**
     * Frequency label for the edges {@code from}..{@code to}, e.g. "40–160".
     */
    public String bandLabel(int from, int to) {
        // Both arguments index EDGES, so they must be 0..8. For example bandLabel(5, 7) gives
        // "1.3k–5k".
        return hz(EDGES[from]) + "–" + hz(EDGES[to]);
    }

    private static String hz(int hz) {
        if (hz >= 1000) {
            // Whole thousands lose their decimals (5000 becomes "5k"), while 2500 becomes "2.5k".
            // Locale.ROOT keeps the decimal point independent of the server locale.
            return hz % 1000 == 0 ? (hz / 1000) + "k" : String.format(Locale.ROOT, "%.1fk", hz / 1000.0);
        }
        return Integer.toString(hz);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The style is stored by enum constant name, so load depends on those names staying
        // stable.
        tag.m_128359_("Style", style.name());
        tag.m_128405_("Kick", kickSensitivity);
        tag.m_128405_("Fall", fall);
        tag.m_128405_("Dynamics", dynamics);
        tag.m_128405_("LowsTo", lowsTo);
        tag.m_128405_("MidsTo", midsTo);
        return tag;
    }

    public static LightAnalysis load(CompoundTag tag) {
        LightAnalysis analysis = new LightAnalysis();
        try {
            // An unrecognised name throws and falls back to TECHNO.
            analysis.style = Style.valueOf(tag.m_128461_("Style"));
        } catch (IllegalArgumentException ignored) {
            analysis.style = Style.TECHNO;
        }
        // The numbers are read only when this check on the Kick key passes; otherwise the TECHNO
        // defaults stay. The stored style is not re-applied, so custom slider values survive a
        // reload.
        if (tag.m_128441_("Kick")) {
            analysis.kickSensitivity = tag.m_128451_("Kick");
            analysis.fall = tag.m_128451_("Fall");
            analysis.dynamics = tag.m_128451_("Dynamics");
            analysis.lowsTo = tag.m_128451_("LowsTo");
            analysis.midsTo = tag.m_128451_("MidsTo");
        }
        // Clamps values from an edited or older tag before the first levels call can index bands
        // with them.
        analysis.sanitize();
        return analysis;
    }

    /**
     * dB span covered by the raw 0..255 band values.
     */
    private static final double RAW_RANGE_DB = 30.0;
    /**
     * An exponent above 1 pushes mid-window inputs down. Worked: x = 0.5 gives 15 * 0.33 ≈ 4.9
     * rather than 7.5.
     */
    private static final double CURVE = 1.6;
}
