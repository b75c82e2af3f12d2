/*
 * Exercises the client audio classes directly, with no game running. Each test drives one
 * processing class with synthetic frames of 960 samples, which is 20 ms at the 48 kHz the sine
 * helpers assume, and checks the numbers that come out. The private helpers build constant, sine
 * and click-track frames. read fakes a capture line with a dynamic proxy, so the converter can be
 * fed bytes in any format.
 */
package de.zennolor.voicespeakers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.block.SpeakerMode;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.Test;

/** The audio rules behind the broadcast (jobs 5 to 7): upmix, filters, beat detector, auto volume, input formats, HQ Opus. */
class AudioRulesTest {

    @Test
    void upmixGivesEachSpeakerModeItsChannel() {
        Upmix upmix = new Upmix();
        short[][] out = new short[Upmix.SIGNALS][960];
        // Stereo input with only the left lane at 10000: the centred outputs get the average,
        // (10000 + 0) / 2 = 5000, while LEFT and SURROUND_LEFT carry the left lane unchanged.
        upmix.process(new short[][] {filled(10000), filled(0)}, out);
        assertEquals(10000, at(out, SpeakerMode.LEFT, 0));
        assertEquals(0, at(out, SpeakerMode.RIGHT, 0));
        assertEquals(5000, at(out, SpeakerMode.BOTH, 0));
        assertEquals(5000, at(out, SpeakerMode.CENTER, 0));
        assertEquals(5000, at(out, SpeakerMode.SUB, 0));
        assertEquals(10000, at(out, SpeakerMode.SURROUND_LEFT, 0));
        // The back pair is a cross-mix delayed by 576 samples.
        assertEquals(0, at(out, SpeakerMode.BACK_LEFT, 575));
        // With the right lane at 0, these expected values put 0.8 and -0.3 of the left level into
        // the back pair: 0.8 × 10000 = 8000 and -0.3 × 10000 = -3000.
        assertEquals(8000, at(out, SpeakerMode.BACK_LEFT, 576));
        assertEquals(-3000, at(out, SpeakerMode.BACK_RIGHT, 576));
        // reset empties the delay, so the back pair starts at 0 again instead of replaying the 576
        // samples still held from the stereo frame; a single lane then reaches RIGHT as well.
        upmix.reset();
        upmix.process(new short[][] {filled(-4000)}, out);
        assertEquals(-4000, at(out, SpeakerMode.RIGHT, 0));
        assertEquals(0, at(out, SpeakerMode.BACK_LEFT, 0));

        // 5.1: fl fr c lfe sl sr pass through; the mix averages the five full-range channels.
        upmix.process(new short[][] {filled(1000), filled(2000), filled(3000), filled(4000), filled(5000), filled(6000)}, out);
        assertEquals(3000, at(out, SpeakerMode.CENTER, 0));
        assertEquals(4000, at(out, SpeakerMode.SUB, 0));
        assertEquals(6000, at(out, SpeakerMode.SURROUND_RIGHT, 0));
        // With the six 5.1 lanes, BACK_LEFT takes the left surround lane (5000) itself.
        assertEquals(5000, at(out, SpeakerMode.BACK_LEFT, 0));
        assertEquals(5667, at(out, SpeakerMode.BOTH, 0));
        // 7.1: sides come from channels 7 and 8, backs from 5 and 6; a loud mix saturates.
        short[][] seven = new short[8][];
        // Lanes 0 to 5 hold 30000 and lanes 6 and 7 hold 600 and 700. SURROUND_LEFT = 600 shows
        // that it reads lane 6, BACK_RIGHT = 30000 that it reads one of the first six lanes, and
        // the mix of several 30000 values must clamp to 32767 rather than wrap.
        for (int c = 0; c < 8; c++) seven[c] = filled(c < 6 ? 30000 : 100 * c);
        upmix.process(seven, out);
        assertEquals(600, at(out, SpeakerMode.SURROUND_LEFT, 0));
        assertEquals(30000, at(out, SpeakerMode.BACK_RIGHT, 0));
        assertEquals(Short.MAX_VALUE, at(out, SpeakerMode.BOTH, 0));
    }

    @Test
    void filterChainCutsOutsideTheSpeakersBandAndIsBypassedAtTheLimits() {
        // A fresh chain is bypassed, and so is the full 20 Hz to 20 kHz range; only a narrower
        // band switches filtering on.
        FilterChain chain = new FilterChain();
        assertTrue(chain.isBypass());
        chain.setRange(20, 20000);
        assertTrue(chain.isBypass());
        chain.setRange(500, 20000);
        assertFalse(chain.isBypass());
        // 0.02 is an amplitude ratio of about -34 dB; the passband must stay within 5 % of unity.
        assertTrue(gain(chain, 50) < 0.02, "50 Hz under a 500 Hz low cut");
        assertEquals(1.0, gain(chain, 5000), 0.05);
        chain.setRange(20, 1000);
        assertTrue(gain(chain, 10000) < 0.02, "10 kHz over a 1 kHz high cut");
        assertEquals(1.0, gain(chain, 100), 0.05);
        // Widening back to the limits switches the filtering off again.
        chain.setRange(20, 20000);
        assertTrue(chain.isBypass());
    }

    @Test
    void beatDetectorFindsTheTempoBeatsAndKicksOfAClickTrack() {
        BeatDetector detector = new BeatDetector();
        // At 120 BPM a beat is 48000 × 60 / 120 = 24000 samples, exactly 25 frames of 960, so
        // frames 0, 25, 50 and so on each start with a kick; 300 frames (6 s) give the detector
        // time to lock on.
        BeatDetector.Result r = clicks(detector, 120, 300);
        assertEquals(120, r.bpm(), 1);
        // From here every click frame (one in 25) is a beat and a kick, and no other frame is.
        short[] frame = new short[960];
        for (int f = 300; f < 400; f++) {
            r = detector.process(click(frame, 120, f));
            assertEquals(f % 25 == 0, r.beat(), "beat at frame " + f);
            assertEquals(f % 25 == 0, r.kick(), "kick at frame " + f);
        }
        Arrays.fill(frame, (short) 0);
        // Twenty frames of zeros, 0.4 s, must be enough for the detector to drop the tempo to 0.
        for (int f = 0; f < 20; f++) r = detector.process(frame);
        assertEquals(0, r.bpm(), "silence drops the tempo");
        assertFalse(r.beat());

        // A fresh detector at 90 BPM has a period of 32000 samples, about 33.3 frames, so beats
        // fall inside frames rather than on their first sample.
        assertEquals(90, clicks(new BeatDetector(), 90, 300).bpm(), 1);
    }

    @Test
    void autoVolumeSteersTheLoudnessWithinItsBoundsAndLimitsPeaks() {
        AutoVolume agc = new AutoVolume();
        // Amplitude 330 is an RMS of about 233, near -43 dBFS, so the gain only climbs: 100 frames
        // are 2 s, and 4 dB per second gives 8 dB.
        for (int i = 0; i < 100; i++) agc.process(sine(330), 1, 960, 1f);
        assertEquals(8.0, agc.gainDb(), 0.01, "a quiet input is raised 4 dB per second");
        for (int i = 0; i < 50; i++) agc.process(new short[1][960], 1, 960, 1f);
        assertEquals(8.0, agc.gainDb(), 0.01, "silence holds the gain");
        // 400 frames, 8 s, would take the gain from 8 dB to 40 dB at that rate, so it stops at the
        // cap.
        for (int i = 0; i < 400; i++) agc.process(sine(100), 1, 960, 1f);
        assertEquals(24.0, agc.gainDb(), 0.01, "no more than +24 dB");

        agc.reset();
        for (int i = 0; i < 100; i++) agc.process(sine(20000), 1, 960, 1f);
        // Amplitude 20000 has an RMS level of 20·log10(20000 / 32768 / √2) ≈ -7.3 dBFS, so
        // reaching -16 dB takes a gain of about -8.7 dB.
        assertEquals(-16 - 20 * Math.log10(20000 / 32768.0 / Math.sqrt(2)), agc.gainDb(), 0.05, "a hot input is turned down to -16 dB");

        agc.reset();
        short[][] loud = {filled(Short.MAX_VALUE)};
        // The bound 29164 is 29164 / 32768 ≈ 0.89, about -1.0 dBFS.
        agc.process(loud, 1, 960, 2f);
        for (short s : loud[0]) assertTrue(s <= 29164, "the limiter keeps peaks near -1 dBFS: " + s);
    }

    @Test
    void inputConverterTurnsEachDeviceFormatIntoLanes() {
        // 44.1 kHz 24-bit big-endian stereo: resampled to 48 kHz, the 24-bit fraction kept.
        InputConverter c = new InputConverter(new AudioFormat(44100f, 24, 2, true, true), 960);
        assertEquals("44.1 kHz 24-bit 2 ch", c.label());
        // Left samples are the ramp 8i and right samples a constant -1000, each shifted into the
        // top 16 of 24 bits with 0x40 in the low byte, which is 64 / 256 = 0.25 of a 16-bit step.
        short[][] frame = read(c, 24, 2, true, (i, ch) -> ((ch == 0 ? 8 * i : -1000) << 8) | 0x40);
        assertEquals(2, frame.length);
        // Output sample j sits at input position j × 44100 / 48000, where the ramp reads 8 times
        // that; for example j = 100 expects 8 × 91.875 + 0.25 = 735.25, within 1.
        for (int j = 0; j < 960; j++) assertEquals(8 * 44100.0 / 48000 * j + 0.25, frame[0][j], 1.0);
        assertEquals(-1000, frame[1][959]);

        // 96 kHz 16-bit mono keeps every other sample.
        assertArrayEquals(read(new InputConverter(new AudioFormat(96000f, 16, 1, true, false), 960), 16, 1, false, (i, ch) -> i)[0], 0, 2);
        // 32-bit: 8 channels give 7.1, 6 give 5.1, 4 give a stereo pair; values scale to 16 bits.
        for (int[] lanes : new int[][] {{8, 8}, {6, 6}, {4, 2}}) {
            c = new InputConverter(new AudioFormat(48000f, 32, lanes[0], true, false), 960);
            assertEquals(lanes[1], c.outputChannels());
            frame = read(c, 32, lanes[0], false, (i, ch) -> (ch * 1000 - 3000) << 16);
            for (int ch = 0; ch < lanes[1]; ch++) assertEquals(ch * 1000 - 3000, frame[ch][500]);
        }

        // 8-bit samples, nine channels and unsigned PCM are each rejected when the converter is
        // built.
        assertThrows(IllegalArgumentException.class, () -> new InputConverter(new AudioFormat(48000f, 8, 2, true, false), 960));
        assertThrows(IllegalArgumentException.class, () -> new InputConverter(new AudioFormat(48000f, 16, 9, true, false), 960));
        assertThrows(IllegalArgumentException.class, () -> new InputConverter(
                new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 48000f, 16, 2, 4, 48000f, false), 960));
    }

    @Test
    void hqOpusRoundTripKeepsTheTone() throws Throwable {
        // The Opus library must load here, so the test fails rather than passes where it cannot.
        assertTrue(HqOpus.available());
        HqOpus.Encoder encoder = new HqOpus.Encoder(1, 112_000, 10);
        HqOpus.Decoder decoder = new HqOpus.Decoder(1);
        short[] out = null;
        // Ten frames of one continuous 1 kHz sine at amplitude 10000; only the last decoded frame
        // is measured, so the codec's first frames do not count.
        for (int f = 0; f < 10; f++) {
            short[] in = new short[960];
            for (int i = 0; i < 960; i++) in[i] = (short) (10000 * Math.sin(2 * Math.PI * 1000 * (f * 960 + i) / 48000.0));
            out = decoder.decode(encoder.encode(in));
        }
        double rms = 0;
        int crossings = 0;
        for (int i = 0; i < 960; i++) {
            rms += out[i] * (double) out[i];
            if (i > 0 && (out[i - 1] < 0) != (out[i] < 0)) crossings++;
        }
        // The decoded level must be within 1 dB of the input's, 20·log10(10000 / √2) ≈ 77 dB; 1
        // kHz over 960 samples at 48 kHz is 20 cycles, or 40 sign changes.
        assertEquals(20 * Math.log10(10000 / Math.sqrt(2)), 10 * Math.log10(rms / 960), 1.0);
        assertEquals(40, crossings, 2);
        // A null packet is decoded as a lost one and still yields 960 samples.
        assertEquals(960, decoder.decode(null).length, "a lost packet is concealed");
    }

    // ---- helpers

    private static short[] filled(int value) {
        short[] s = new short[960];
        Arrays.fill(s, (short) value);
        return s;
    }

    private static short at(short[][] out, SpeakerMode mode, int i) {
        // Output rows are indexed by SpeakerMode ordinal, so the Upmix rows must follow the enum's
        // order.
        return out[mode.ordinal()][i];
    }

    private static short[][] sine(double amplitude) {
        short[] s = new short[960];
        for (int i = 0; i < 960; i++) s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        return new short[][] {s};
    }

    /** Steady-state gain of the chain for a sine of this frequency. */
    private static double gain(FilterChain chain, double hz) {
        // 9600 samples make 0.2 s; the first 4800 are left out of the sums so the filters'
        // start-up transient does not skew the ratio of RMS values.
        short[] in = new short[9600];
        short[] out = new short[9600];
        for (int i = 0; i < in.length; i++) in[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * hz * i / 48000.0));
        chain.process(in, out, in.length);
        double a = 0;
        double b = 0;
        for (int i = 4800; i < in.length; i++) {
            a += in[i] * (double) in[i];
            b += out[i] * (double) out[i];
        }
        return Math.sqrt(b / a);
    }

    /** Frame f of a click track: a decaying 60 Hz kick every beat over a quiet 1 kHz tone. */
    private static short[] click(short[] frame, double bpm, int f) {
        // At 120 BPM the period is 24000 samples. k counts samples since the last beat, and exp(-k
        // / 2400) shrinks the 60 Hz kick by a factor of e every 50 ms, under a steady 1 kHz tone
        // at amplitude 1000.
        int period = (int) Math.round(48000 * 60 / bpm);
        for (int i = 0; i < 960; i++) {
            int n = f * 960 + i;
            int k = n % period;
            frame[i] = (short) (20000 * Math.exp(-k / 2400.0) * Math.sin(2 * Math.PI * 60 * k / 48000.0)
                    + 1000 * Math.sin(2 * Math.PI * 1000 * n / 48000.0));
        }
        return frame;
    }

    private static BeatDetector.Result clicks(BeatDetector detector, double bpm, int frames) {
        short[] frame = new short[960];
        BeatDetector.Result r = null;
        for (int f = 0; f < frames; f++) r = detector.process(click(frame, bpm, f));
        return r;
    }

    /** Reads one frame through the converter from a line whose sample i of channel ch is value(i, ch). */
    private static short[][] read(InputConverter c, int bits, int channels, boolean bigEndian, IntBinaryOperator value) {
        // The loop writes 3000 input frames, more than the 960-sample output needs even at 96 kHz
        // (1920); the 24-bit branches write the low three bytes of v in the chosen byte order.
        int bytes = bits / 8;
        ByteBuffer data = ByteBuffer.allocate(3000 * channels * bytes).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 3000; i++) {
            for (int ch = 0; ch < channels; ch++) {
                int v = value.applyAsInt(i, ch);
                if (bytes == 2) data.putShort((short) v);
                else if (bytes == 4) data.putInt(v);
                else if (bigEndian) data.put((byte) (v >> 16)).put((byte) (v >> 8)).put((byte) v);
                else data.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
            }
        }
        data.flip();
        // The proxy answers only read(byte[], int, int), copying up to the requested length and
        // returning fewer bytes once the buffer runs short; any other call throws, so the test
        // also fails if readFrame uses another line method.
        TargetDataLine line = (TargetDataLine) Proxy.newProxyInstance(TargetDataLine.class.getClassLoader(),
                new Class<?>[] {TargetDataLine.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("read")) throw new UnsupportedOperationException(method.getName());
                    int n = Math.min((int) args[2], data.remaining());
                    data.get((byte[]) args[0], (int) args[1], n);
                    return n;
                });
        short[][] frame = new short[c.outputChannels()][960];
        assertTrue(c.readFrame(line, frame, () -> true));
        return frame;
    }

    /** The samples are first, first + step, first + 2 step, ... */
    private static void assertArrayEquals(short[] samples, int first, int step) {
        for (int i = 0; i < samples.length; i++) assertEquals(first + i * step, samples[i], "sample " + i);
    }
}
