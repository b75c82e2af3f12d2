/*
 * Holds one shared volatile volume multiplier, starting at 1.0, read for each received voice
 * sound.
 */
package de.zennolor.voicespeakers.voice;

public final class VoiceFactor {

    private static volatile float factor = 1.0f;

    private VoiceFactor() {
    }

    public static float get() {
        return factor;
    }

    public static void set(float value) {
        factor = value;
    }
}
