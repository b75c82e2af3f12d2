/*
 * Checks the plain bounds arithmetic in SpeakerMath with no game running: the clamps for volume,
 * range and the two filter cuts, the mapping of an old volume onto a range, and the default cut
 * band for each speaker mode.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zennolor.voicespeakers.block.SpeakerMode;

import org.junit.jupiter.api.Test;

/** The bounds every speaker setting is held to (job 2). */
class SpeakerMathTest {

    @Test
    void clampsHoldEachSettingInsideItsBounds() {
        assertEquals(0, SpeakerMath.clampVolume(-5));
        assertEquals(100, SpeakerMath.clampVolume(150));
        assertEquals(1, SpeakerMath.clampRange(0));
        assertEquals(128, SpeakerMath.clampRange(500));
        assertEquals(500, SpeakerMath.clampLowCut(5000));
        assertEquals(20, SpeakerMath.clampLowCut(1));
        // A high cut below its floor rises to 1000 and a low cut above its ceiling falls to 500,
        // so the low cut can never sit above the high cut.
        assertEquals(1000, SpeakerMath.clampHighCut(200));
        assertEquals(20000, SpeakerMath.clampHighCut(30000));
    }

    @Test
    void legacyVolumeMapsOntoFourToSixtyFourBlocks() {
        assertEquals(4, SpeakerMath.legacyRange(-1));
        // The three points fit 4 plus 60 per cent of the clamped volume: 50 gives 4 + 30 = 34, and
        // -1 is treated like 0 and gives the floor of 4.
        assertEquals(34, SpeakerMath.legacyRange(50));
        assertEquals(64, SpeakerMath.legacyRange(100));
    }

    @Test
    void subwooferDefaultsKeepOnlyTheLowBand() {
        assertEquals(20, SpeakerMath.defaultLowCut(SpeakerMode.SUB));
        assertEquals(120, SpeakerMath.defaultHighCut(SpeakerMode.SUB));
        assertEquals(60, SpeakerMath.defaultLowCut(SpeakerMode.LEFT));
        assertEquals(16000, SpeakerMath.defaultHighCut(SpeakerMode.LEFT));
    }
}
