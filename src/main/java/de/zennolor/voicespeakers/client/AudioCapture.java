/*
 * Captures audio from one input device and streams it to the server as Opus packets, one per lane.
 * start() runs openLine(), which picks the best PCM format the device accepts and builds the
 * converter and lane count, and then starts a daemon thread running run(). Each 960-sample frame
 * is read into a small ring, gain or AutoVolume is applied in place, the meters and sound
 * timestamp are updated, and while sending the frame is encoded and beat data is sent as well.
 * Public volatile fields are set from other threads and read once per frame. stop() clears the
 * flags and closes the line, which ends the loop.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.VoiceSpeakers;
import de.zennolor.voicespeakers.network.AudioFrameC2S;
import de.zennolor.voicespeakers.network.BeatInfoC2S;
import de.zennolor.voicespeakers.network.Net;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

public final class AudioCapture implements Runnable {
    public static final String DEFAULT_DEVICE = "Default";

    /**
     * Samples per lane in every frame sent; at 48 kHz this is 20 ms, the frame length AutoVolume
     * assumes.
     */
    private static final int FRAME_SAMPLES = 960;

    /** Frames kept while not sending; the earlier ones are replayed when sending starts. */
    private static final int PREROLL_FRAMES = 3;

    /**
     * Device formats to try, best first. Formats the mixer reports are tried
     * before these; this cross product is the fallback.
     */
    private static final float[] RATES = {48000f, 44100f, 96000f, 88200f};
    private static final int[] BITS = {16, 24, 32};
    /**
     * Channels vary fastest in candidates(), so within each rate and depth the widest layout is
     * tried first; 4 rates x 3 depths x 5 channel counts gives 60 formats.
     */
    private static final int[] CHANNELS = {8, 6, 4, 2, 1};

    /**
     * @return capture device names, with {@link #DEFAULT_DEVICE} first
     */
    public static List<String> listDevices() {
        // The default entry is always present, so a failure while listing still returns one usable
        // choice.
        List<String> result = new ArrayList<>();
        result.add(DEFAULT_DEVICE);
        try {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer = AudioSystem.getMixer(info);
                // Only the first mixer with a given name is kept, which matches openLine() also
                // taking the first name match.
                if (result.contains(info.getName())) {
                    continue;
                }
                if (supportsAny(mixer)) {
                    result.add(info.getName());
                }
            }
        } catch (Throwable t) {
            VoiceSpeakers.LOGGER.warn("Could not list audio input devices", t);
        }
        return result;
    }

    /**
     * Used by listDevices() to leave out mixers that accept none of the fallback formats for
     * capture.
     */
    private static boolean supportsAny(Mixer mixer) {
        for (AudioFormat format : candidates()) {
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, format))) {
                return true;
            }
        }
        return false;
    }

    /** Rate x depth x channels cross product, best first. */
    private static List<AudioFormat> candidates() {
        // All formats are signed little-endian PCM; the first is 48000 Hz 16-bit 8 channels and
        // the last is 88200 Hz 32-bit mono.
        List<AudioFormat> formats = new ArrayList<>();
        for (float rate : RATES) {
            for (int bits : BITS) {
                for (int ch : CHANNELS) {
                    formats.add(new AudioFormat(rate, bits, ch, true, false));
                }
            }
        }
        return formats;
    }

    /** Human-readable format the device was actually opened with. */
    public String formatLabel() {
        // Read into a local because the capture thread sets converter to null when it ends; the
        // result is null before start() and after capture stops.
        InputConverter c = this.converter;
        return c != null ? c.label() : null;
    }

    private final String deviceName;
    private final VoicechatApi api;
    /**
     * running and sending are written by other threads and checked by the capture loop on every
     * frame.
     */
    private volatile boolean running;
    private volatile boolean sending;
    private Thread thread;
    private TargetDataLine line;
    private InputConverter converter;

    /** Lane count delivered by the input converter. */
    private int channels = 2;

    /**
     * Changed from other threads; run() reads these again on every frame, so a change takes effect
     * on the next frame.
     */
    public volatile Quality quality = Quality.HIGH;
    public volatile int complexity = 10;
    public volatile float gain = 1.0f;
    public volatile boolean autoVolume;
    private final AutoVolume agc = new AutoVolume();

    /** Peak above which a frame counts as sound for {@link #lastSoundMs}. */
    public volatile float threshold = 0.01f;

    /** Smoothed peak 0..1 per channel, shown on the capture screen. */
    public volatile float peakLeft;
    public volatile float peakRight;

    /** System time of the last frame that crossed the threshold. */
    public volatile long lastSoundMs;

    /** BPM from the beat detector while sending, 0 otherwise. */
    public volatile float bpm;

    private final BeatDetector beatDetector = new BeatDetector();
    /**
     * Reused buffer for the mono mix, so no array is allocated per frame.
     */
    private final short[] beatMono = new short[FRAME_SAMPLES];
    /**
     * Counts frames with no beat or kick, so that every second one is sent.
     */
    private int beatFrames;

    public AudioCapture(String deviceName, VoicechatApi api) {
        this.deviceName = deviceName;
        this.api = api;
    }

    public int channels() {
        return channels;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void start() throws Exception {
        // The line is opened before running is set, so a failed open throws with no thread started
        // and isRunning() still false.
        line = openLine();
        line.start();
        running = true;
        thread = new Thread(this, "VoiceSpeakers Capture");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // Clearing running before closing the line means the read failure this causes is not
        // reported as a capture error in run().
        running = false;
        sending = false;
        TargetDataLine l = line;
        if (l != null) {
            l.stop();
            l.close();
        }
        peakLeft = 0;
        peakRight = 0;
    }

    private TargetDataLine openLine() throws Exception {
        // A null mixer means the system default line is requested through AudioSystem.
        Mixer mixer = null;
        if (deviceName != null && !DEFAULT_DEVICE.equals(deviceName)) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (info.getName().equals(deviceName)) {
                    mixer = AudioSystem.getMixer(info);
                    break;
                }
            }
            if (mixer == null) {
                throw new IllegalStateException("Device not found: " + deviceName);
            }
        }

        List<AudioFormat> formats = new ArrayList<>();
        // The default device has no mixer here, so it skips straight to the fallback candidates.
        Line.Info[] reported = mixer != null ? mixer.getTargetLineInfo() : new Line.Info[0];
        for (Line.Info lineInfo : reported) {
            if (!(lineInfo instanceof DataLine.Info dataInfo)) {
                continue;
            }
            for (AudioFormat f : dataInfo.getFormats()) {
                // Only signed PCM with whole-byte samples of 16 to 32 bits is kept.
                if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                        || f.getChannels() < 1
                        || f.getSampleSizeInBits() % 8 != 0
                        || f.getSampleSizeInBits() < 16
                        || f.getSampleSizeInBits() > 32) {
                    continue;
                }
                if (f.getSampleRate() == AudioSystem.NOT_SPECIFIED) {
                    // The mixer takes any rate - try the common ones.
                    for (float rate : RATES) {
                        formats.add(new AudioFormat(rate, f.getSampleSizeInBits(),
                                f.getChannels(), true, f.isBigEndian()));
                    }
                } else {
                    formats.add(f);
                }
            }
        }
        // Prefer 48kHz, then 16-bit, then stereo.
        formats.sort((x, y) -> Integer.compare(score(y), score(x)));
        // The fallback list comes after the reported formats, so a format may be tried twice.
        formats.addAll(candidates());

        Exception busy = null;
        Exception last = null;
        int tried = 0;
        for (AudioFormat format : formats) {
            // More than eight lanes are skipped; reported formats can exceed the fallback maximum
            // of 8.
            if (format.getChannels() > 8) {
                continue;
            }
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
            tried++;
            TargetDataLine l = null;
            try {
                l = mixer != null
                        ? (TargetDataLine) mixer.getLine(info)
                        : (TargetDataLine) AudioSystem.getLine(info);
                // Device frames that match 960 samples at 48 kHz, e.g. 882 at 44100 Hz and 1920 at
                // 96000 Hz.
                int deviceFrames = Math.round(FRAME_SAMPLES * format.getSampleRate() / 48000f);
                try {
                    // Roughly 120ms of buffer, six frames.
                    l.open(format, deviceFrames * format.getFrameSize() * 6);
                } catch (LineUnavailableException e) {
                    // Retries with the line's default buffer size; if this also fails, the error
                    // is caught below as a busy device.
                    l.open(format);
                }
                // Built only after the open succeeds; if this throws, the open line is closed
                // below and the next format is tried.
                converter = new InputConverter(format, FRAME_SAMPLES);
                channels = converter.outputChannels();
                VoiceSpeakers.LOGGER.info("Speaker input '{}' opened as {}", deviceName, format);
                return l;
            } catch (LineUnavailableException e) {
                // Usually another program holds the device exclusively.
                busy = e;
                last = e;
            } catch (Exception e) {
                last = e;
            }
            // Closes a line that opened but failed later, so the next format can claim the device.
            if (l != null && l.isOpen()) {
                l.close();
            }
        }
        if (last != null) {
            VoiceSpeakers.LOGGER.warn("Speaker input '{}' could not be opened ({} formats tried)",
                    deviceName, tried, last);
        }
        // A single unavailable-line error, even among other failures, selects this message over
        // the generic one.
        if (busy != null) {
            String reason = busy.getMessage() != null ? busy.getMessage() : "line unavailable";
            throw new IllegalStateException("Windows won't hand out this device (" + reason
                    + "). Another program (e.g. rekordbox) may be using it exclusively - close it,"
                    + " or untick 'Allow applications to take exclusive control' in the device's"
                    + " Windows sound settings.");
        }
        throw new IllegalStateException("No usable recording format"
                + (last != null && last.getMessage() != null ? " (" + last.getMessage() + ")" : "")
                + ". Pick another input.");
    }

    /**
     * The weights 4, 2 and 1 make the rate outweigh depth and depth outweigh stereo; 48 kHz 16-bit
     * stereo scores 7, and 44.1 kHz 24-bit stereo scores 1.
     */
    private static int score(AudioFormat f) {
        int s = 0;
        if (f.getSampleRate() == 48000f) {
            s += 4;
        }
        if (f.getSampleSizeInBits() == 16) {
            s += 2;
        }
        if (f.getChannels() == 2) {
            s += 1;
        }
        return s;
    }

    @Override
    public void run() {
        // Captured once, because openLine() set them before this thread was started.
        int ch = channels;
        InputConverter conv = converter;
        // Frames are read straight into the ring slot, so the last PREROLL_FRAMES frames stay
        // available with no copy.
        short[][][] preroll = new short[PREROLL_FRAMES][ch][FRAME_SAMPLES];
        int prerollCount = 0;
        FrameEncoder encoders = new FrameEncoder(api, ch);
        boolean wasSending = false;
        int[] max = new int[ch];

        try {
            while (running) {
                short[][] frame = preroll[prerollCount % PREROLL_FRAMES];
                // The running supplier lets the read give up once stop() is called; a false result
                // ends the loop.
                if (!conv.readFrame(line, frame, () -> running)) {
                    if (!line.isOpen()) {
                        running = false;
                    }
                    break;
                }
                prerollCount++;

                if (autoVolume) {
                    agc.process(frame, ch, FRAME_SAMPLES, gain);
                } else {
                    // Resetting while off means switching auto volume on starts from unity gain.
                    agc.reset();
                }
                // Auto volume already applied the manual gain; otherwise it
                // is applied here, clamped to the short range.
                float g = autoVolume ? 1f : gain;
                Arrays.fill(max, 0);
                for (int c = 0; c < ch; c++) {
                    short[] samples = frame[c];
                    int m = 0;
                    for (int i = 0; i < FRAME_SAMPLES; i++) {
                        // Example: with a gain of 2, a sample of 20000 becomes 40000 and is
                        // clamped to 32767. The result is written back, so stored preroll frames
                        // already carry the gain.
                        int sample = g == 1f ? samples[i] : clamp(Math.round(samples[i] * g));
                        samples[i] = (short) sample;
                        m = Math.max(m, Math.abs(sample));
                    }
                    max[c] = m;
                }
                int loudest = 0;
                for (int m : max) {
                    loudest = Math.max(loudest, m);
                }

                // Lane 0 drives the left meter and lane 1 the right; a mono input shows lane 0 on
                // both.
                float levelL = max[0] / 32768f;
                float levelR = (ch > 1 ? max[1] : max[0]) / 32768f;
                // The meter jumps up at once and falls by 15% per frame, e.g. 1.0, then 0.85, then
                // 0.72 in silence.
                peakLeft = Math.max(levelL, peakLeft * 0.85f);
                peakRight = Math.max(levelR, peakRight * 0.85f);
                if (loudest / 32768f >= threshold) {
                    lastSoundMs = System.currentTimeMillis();
                }

                // Read once so the whole frame uses one sending state.
                boolean send = sending;
                // Called on every frame; it rebuilds the encoders only when quality or complexity
                // has changed.
                encoders.setQuality(quality, complexity);
                if (send && !wasSending) {
                    encoders.reset();
                    beatDetector.reset();
                    // The current frame is excluded. With prerollCount 5, available is 2, so the
                    // slots floorMod(2,3)=2 and floorMod(3,3)=0 (frames 2 and 3) are sent, oldest
                    // first, and then frame 4 from slot 1. On the first frame none are replayed.
                    int available = Math.min(prerollCount - 1, PREROLL_FRAMES - 1);
                    for (int k = available; k >= 1; k--) {
                        sendFrame(encoders, preroll[Math.floorMod(prerollCount - 1 - k, PREROLL_FRAMES)]);
                    }
                }
                wasSending = send;
                if (send) {
                    sendFrame(encoders, frame);
                    detectBeat(frame, ch);
                } else {
                    bpm = 0;
                }
            }
        } catch (Throwable t) {
            // running is still true only for failures that stop() did not cause.
            if (running) {
                VoiceSpeakers.LOGGER.error("Speaker input capture failed", t);
                ClientBroadcast.captureFailed(this,
                        t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
            }
        } finally {
            running = false;
            // Clears the label and the lane data in formatLabel() once capture has ended.
            converter = null;
            encoders.close();
            TargetDataLine l = line;
            // Checks isOpen because stop() may already have closed the line.
            if (l != null && l.isOpen()) {
                l.stop();
                l.close();
            }
        }
    }

    /** Mixes the frame to mono and runs the beat detector on it. */
    private void detectBeat(short[][] frame, int ch) {
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            // Lanes 0 and 1 are averaged; with six or more lanes, half of lane 3 is added on top.
            int sample = ch == 1 ? frame[0][i] : (frame[0][i] + (int) frame[1][i]) / 2;
            if (ch >= 6) {
                sample += frame[3][i] / 2; // LFE
            }
            // Clamped because the added lane can go over range, e.g. 32767 + 16383 = 49150 becomes
            // 32767.
            beatMono[i] = (short) Math.max(-32768, Math.min(32767, sample));
        }
        BeatDetector.Result r = beatDetector.process(beatMono);
        bpm = r.bpm();
        // bpm is updated even when beat data is not sent to the server.
        if (!ClientBroadcast.beatDetectors()) {
            return;
        }
        // Beats and kicks are sent immediately, other frames every second frame.
        if (r.beat() || r.kick() || ++beatFrames % 2 == 0) {
            Net.CHANNEL.sendToServer(new BeatInfoC2S(r.beat(), r.beatCount(), r.kick(),
                    r.kickCount(), r.kickStrength(), r.lows(), r.mids(), r.highs(), r.energy(),
                    r.bpm(), r.bands()));
        }
    }

    /** Current automatic volume adjustment in dB, 0 when auto volume is off. */
    public float autoVolumeDb() {
        return autoVolume ? agc.gainDb() : 0f;
    }

    private static void sendFrame(FrameEncoder encoders, short[][] frame) {
        Net.CHANNEL.sendToServer(encoders.encode(frame));
    }

    /**
     * STANDARD uses the voice chat encoders, so its bitrate value is never read.
     */
    public enum Quality {
        STANDARD("Standard", 0),
        HIGH("High", 112_000),
        MAX("Max", 160_000);

        public final String label;
        /** Bitrate for the first two lanes; the other lanes use 60 % of it. */
        public final int bitrate;

        Quality(String label, int bitrate) {
            this.label = label;
            this.bitrate = bitrate;
        }

        public Quality next() {
            // Wraps around, so MAX is followed by STANDARD.
            return values()[(ordinal() + 1) % values().length];
        }

        public static Quality byName(String name) {
            for (Quality q : values()) {
                if (q.name().equalsIgnoreCase(name)) {
                    return q;
                }
            }
            // Unknown names, null included, fall back to HIGH.
            return HIGH;
        }
    }

    /** Owns the encoders for the active quality mode, one per physical lane. */
    private static final class FrameEncoder {
        private final VoicechatApi api;
        private final int channels;
        private Quality active;
        private int activeComplexity = -1;
        private OpusEncoder[] voice;
        private HqOpus.Encoder[] hq;

        FrameEncoder(VoicechatApi api, int channels) {
            this.api = api;
            this.channels = channels;
        }

        void setQuality(Quality quality, int complexity) {
            // With STANDARD, complexity is pinned to the current value, so changing it never
            // rebuilds the voice encoders.
            if (quality == Quality.STANDARD || !HqOpus.available()) {
                quality = Quality.STANDARD;
                complexity = activeComplexity;
            }
            // active starts as null, so the first call always builds encoders.
            if (quality == active && complexity == activeComplexity) {
                return;
            }
            close();
            active = quality;
            activeComplexity = complexity;
            if (quality != Quality.STANDARD) {
                try {
                    hq = new HqOpus.Encoder[channels];
                    for (int c = 0; c < channels; c++) {
                        // Lanes 0 and 1 get the full bitrate, the others less.
                        int rate = c < 2 ? quality.bitrate : quality.bitrate * 6 / 10;
                        hq[c] = new HqOpus.Encoder(1, rate, complexity);
                    }
                    return;
                } catch (Throwable t) {
                    VoiceSpeakers.LOGGER.warn("High quality encoder failed, using the voice chat codec", t);
                    hq = null;
                    // The HQ build failed, so the code continues on to build the voice chat
                    // encoders; active keeps the asked quality, so the next frame does not retry.
                }
            }
            voice = new OpusEncoder[channels];
            for (int c = 0; c < channels; c++) {
                voice[c] = api.createEncoder(OpusEncoderMode.AUDIO);
            }
        }

        AudioFrameC2S encode(short[][] frame) {
            if (hq != null) {
                try {
                    byte[][] packets = new byte[hq.length][];
                    for (int c = 0; c < hq.length; c++) {
                        packets[c] = hq[c].encode(frame[c]);
                    }
                    // The first argument tells the packet type, 1 here and 0 for the voice chat
                    // codec.
                    return new AudioFrameC2S(AudioFrameC2S.CODEC_HQ, channels, packets);
                } catch (Throwable t) {
                    // This error ends run()'s loop, which reports the capture failure.
                    throw new IllegalStateException("High quality encoding failed", t);
                }
            }
            byte[][] packets = new byte[channels][];
            for (int c = 0; c < channels; c++) {
                packets[c] = voice[c].encode(frame[c]);
            }
            return new AudioFrameC2S(AudioFrameC2S.CODEC_VOICECHAT, channels, packets);
        }

        void reset() {
            if (hq != null) {
                for (HqOpus.Encoder e : hq) {
                    try {
                        // An error on one encoder does not stop the others from being reset.
                        e.reset();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (voice != null) {
                for (OpusEncoder e : voice) {
                    e.resetState();
                }
            }
        }

        void close() {
            if (voice != null) {
                for (OpusEncoder e : voice) {
                    e.close();
                }
                voice = null;
            }
            hq = null;
        }
    }

    private static int clamp(int sample) {
        return Math.max(-32768, Math.min(32767, sample));
    }
}
