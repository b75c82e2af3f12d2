/*
 * Lists the output channels a speaker can play, each with a saved id and a display label. byId and
 * byOrdinal turn stored values back into constants and fall back to BOTH for anything they cannot
 * match.
 */
package de.zennolor.voicespeakers.block;

/**
 * The output channel a speaker is assigned to, with a stable id for saving
 * and a short label for display.
 */
public enum SpeakerMode {
    LEFT("left", "Front L"),
    BOTH("both", "All (Mix)"),
    RIGHT("right", "Front R"),
    CENTER("center", "Center"),
    SUB("sub", "Sub"),
    SURROUND_LEFT("surround_left", "Surr. L"),
    SURROUND_RIGHT("surround_right", "Surr. R"),
    BACK_LEFT("back_left", "Back L"),
    BACK_RIGHT("back_right", "Back R");

    private final String id;
    private final String label;

    SpeakerMode(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String id() { return id; }

    public String label() { return label; }

    /**
     * Linear scan over all constants; a null or unmatched id returns BOTH, since m.id.equals(null)
     * is false.
     */
    public static SpeakerMode byId(String id) {
        for (SpeakerMode m : values()) {
            if (m.id.equals(id)) return m;
        }
        return BOTH;
    }

    /** Lookup by enum ordinal; out-of-range indices fall back to {@link #BOTH}. */
    public static SpeakerMode byOrdinal(int index) {
        SpeakerMode[] values = values();
        // With nine constants, byOrdinal(0) is LEFT, byOrdinal(8) is BACK_RIGHT, and 9 or -1 give
        // BOTH; reordering constants changes these results.
        return index >= 0 && index < values.length ? values[index] : BOTH;
    }
}
