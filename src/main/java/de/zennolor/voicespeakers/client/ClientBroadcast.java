/*
 * Holds the client side of broadcasting in static state: status fields from the server, the single
 * AudioCapture, and the input settings kept in a properties file. A start request sets
 * wantBroadcast and sends START, but the capture only begins sending once onStatus sees the server
 * report a broadcast. onStatus, fail and requestStop each clear that wish again. tick drives auto
 * mode from the capture's last-sound time, starting and stopping broadcasts with a retry pause and
 * a hold-over time. Settings are read lazily by loadSettings, which getters and setters call
 * first. Changed values are copied onto any running capture, and some setters write the file.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.VoiceSpeakers;
import de.zennolor.voicespeakers.network.BroadcastControlC2S;
import de.zennolor.voicespeakers.network.BroadcastStatusS2C;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.voice.VoiceSpeakersPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client singleton for the broadcast feature: status from the server plus the local sound input
 * (capture and its settings).
 *
 * Also remembers the chosen device and the other input settings in a config file.
 */
public final class ClientBroadcast {

    // --- status from the server ---
    public static boolean statusKnown;
    public static boolean voicechatReady;
    /**
     * The server's own view of whether this player is broadcasting.
     */
    public static boolean serverBroadcasting;
    public static int targets;
    public static int activeCount;
    public static List<String> knownChannels = List.of();
    /**
     * Text shown to the player; other methods test its prefixes ("Wrong password", "Cannot open
     * device", "Enter a channel"), so rewording those texts changes behaviour.
     */
    public static String message = "";

    /** The player wants to broadcast; cleared on stop, refusal or failure. */
    private static boolean wantBroadcast;

    /**
     * At most one capture exists; it is null when closed, and a device change replaces it.
     */
    private static AudioCapture capture;
    /**
     * Time of the last start request, used by auto mode to space out retries.
     */
    private static long lastStartAttempt;

    // --- client settings, survive reconnects (the capture object does not) ---
    private static String device = "Default";
    private static float gain = 1.0f;
    private static boolean autoVolume = true;
    private static AudioCapture.Quality quality = AudioCapture.Quality.HIGH;
    private static int complexity = 10; // Opus encoder effort, 0-10
    /**
     * Defaults here match the defaults loadSettings uses when a key is missing.
     */
    private static boolean autoMode;
    /**
     * -40 dB becomes a linear threshold of 0.01.
     */
    private static float thresholdDb = -40.0f;
    private static int outputs = 1;
    /** Beat detectors are only on with a single output. */
    private static volatile boolean beatDetectors = true;
    private static String channel = "";
    /**
     * Never written by saveSettings, so it is lost when the game is restarted.
     */
    private static String password = "";
    /**
     * Set before the file is read, so a missing or broken file is never read a second time.
     */
    private static boolean settingsLoaded;

    private ClientBroadcast() {}

    /** Asks the server for the broadcast status. */
    public static void requestStatus() {
        // The reply arrives later through onStatus.
        Net.CHANNEL.sendToServer(new BroadcastControlC2S(BroadcastControlC2S.Action.STATUS));
    }

    /** Starts broadcasting on the stored channel. */
    public static void requestStart() {
        message = "";
        wantBroadcast = true;
        // Recorded so auto mode waits AUTO_RETRY_MS before trying again.
        lastStartAttempt = System.currentTimeMillis();
        sendStart();
    }

    /** Sends START with the current channel, password and output count. */
    private static void sendStart() {
        // Loads the settings first, so a START sent before any getter ran still uses the saved
        // channel.
        loadSettings();
        Net.CHANNEL.sendToServer(new BroadcastControlC2S(
                BroadcastControlC2S.Action.START, channel.trim(), password, outputs));
    }

    /** The broadcast settings changed: save them and send them at once when broadcasting. */
    public static void channelChanged() {
        saveSettings();
        // Resent only while actually sending; a start that is still pending keeps the values it
        // was sent with.
        if (isBroadcasting()) sendStart();
    }

    public static void requestStop() {
        wantBroadcast = false;
        // In auto mode the capture keeps running so the meter stays alive; only push-to-talk
        // tears it down when broadcasting ends.
        if (capture != null) capture.setSending(false);
        if (!autoMode) stopCapture();
        // STOP is sent even when nothing was running.
        Net.CHANNEL.sendToServer(new BroadcastControlC2S(BroadcastControlC2S.Action.STOP));
    }

    public static boolean isBroadcasting() {
        // Counts as broadcasting only when the capture is open and sending; a server confirmation
        // alone is not enough.
        return capture != null && capture.isRunning() && capture.isSending();
    }

    /** The player wants to broadcast and only waits for the server. */
    public static boolean isPending() {
        return wantBroadcast && !isBroadcasting();
    }

    /** The sound input is open, whether sending or only feeding the level meter. */
    public static boolean isMonitoring() {
        return capture != null && capture.isRunning();
    }

    /** Auto mode: keeps the input open and starts or stops broadcasting with the incoming sound. */
    public static void tick(Minecraft mc) {
        loadSettings();
        // Does nothing outside auto mode or without a player and a server connection.
        if (!autoMode || mc.f_91074_ == null || mc.m_91403_() == null) return;
        if (capture == null) {
            // Not retried while any message is shown, so a failed open is not tried again every
            // tick until retryDevice or a setter clears the message.
            if (message.isEmpty()) ensureCapture(); // keeps the meter alive
            return;
        }
        long now = System.currentTimeMillis();
        // Auto mode broadcasts while sound is coming in, and stops with a hold-over time.
        boolean noise = now - capture.lastSoundMs < 100;
        // For example, after a refused start at time t, sound can trigger the next attempt no
        // earlier than t+1500 ms; an earlier "Wrong password" error blocks attempts until
        // setChannel clears it.
        if (noise && !wantBroadcast && !isBroadcasting()
                && now - lastStartAttempt > AUTO_RETRY_MS
                && !channel.isBlank() && !message.startsWith("Wrong password")) {
            requestStart();
        } else if (isBroadcasting() && now - capture.lastSoundMs > AUTO_HANGOVER_MS) {
            requestStop();
        }
    }

    /** Minimum pause between two automatic start attempts. */
    private static final long AUTO_RETRY_MS = 1500;

    /** How long auto mode keeps broadcasting after sound ends - no tearing apart on short pauses. */
    public static final long AUTO_HANGOVER_MS = 2000;

    /**
     * The parameter shadows the static message field, so the field is always written as
     * ClientBroadcast.message here.
     */
    public static void onStatus(BroadcastStatusS2C message) {
        statusKnown = true;
        voicechatReady = message.voicechatReady();
        serverBroadcasting = message.broadcasting();
        targets = message.targets();
        activeCount = message.activeCount();
        // Copied into an immutable list.
        knownChannels = List.copyOf(message.channels());
        // An empty error leaves the current message in place.
        if (!message.error().isEmpty()) ClientBroadcast.message = message.error();

        if (message.broadcasting()) {
            // A confirmation only switches sending on when the player actually asked to broadcast.
            if (wantBroadcast && !isBroadcasting()) {
                // Own broadcast confirmed: switch sending on.
                if (ensureCapture()) {
                    capture.setSending(true);
                    // A mono device replaces the message with a notice; any other channel count
                    // clears it.
                    ClientBroadcast.message = capture.channels() == 1 ? "Device is mono: all channels play the same" : "";
                }
            } else if (!wantBroadcast) {
                // The server lists us as broadcasting, but we do not want to: take ourselves off the air.
                Net.CHANNEL.sendToServer(new BroadcastControlC2S(BroadcastControlC2S.Action.STOP));
            }
        } else if (isBroadcasting()) {
            // The server ended the broadcast.
            // Auto mode keeps the capture running so the meter stays alive.
            capture.setSending(false);
            if (!autoMode) stopCapture();
            // Clearing the wish stops auto mode from restarting at once; it waits for fresh sound
            // and the retry pause.
            wantBroadcast = false;
            if (message.error().isEmpty()) ClientBroadcast.message = "Broadcast was ended by the server";
        } else if (wantBroadcast && message.startReply()) {
            // Only a direct reply to a start request ends the wish to broadcast.
            wantBroadcast = false;
            if (message.error().isEmpty()) ClientBroadcast.message = "Could not start the broadcast";
        }
    }

    /** Input error in the audio capture. */
    static void captureFailed(AudioCapture failed, String reason) {
        // Runs on the client thread, and the identity check ignores failures from a capture that
        // has already been replaced or stopped.
        Minecraft.m_91087_().execute(() -> {
            if (capture == failed) fail("Input error: " + reason);
        });
    }

    /** Disconnecting: stop the capture and the output, forget the server status. */
    public static void onDisconnect() {
        // Settings stay in memory; only the session state and audio are reset.
        wantBroadcast = false;
        stopCapture();
        SpeakerPlayback.stop();
        ClientSpeakers.clear();
        statusKnown = false;
        message = "";
    }

    /** Opens the sound input if not already open; an error message in {@link #message} on failure. */
    private static boolean ensureCapture() {
        // A capture that exists but is no longer running is replaced by a new one.
        if (capture != null && capture.isRunning()) return true;
        VoicechatApi api = VoiceSpeakersPlugin.api();
        if (api == null) {
            fail("Simple Voice Chat is not loaded");
            return false;
        }
        // Every stored setting is copied onto the new capture, with the threshold converted from
        // dB to a linear value.
        AudioCapture started = new AudioCapture(device(), api);
        started.gain = gain;
        started.autoVolume = autoVolume;
        started.quality = quality;
        started.complexity = complexity;
        started.threshold = dbToLinear(thresholdDb);
        try {
            started.start();
            // Assigned only after a successful start, so a failed open leaves capture null and
            // deviceFailed true.
            capture = started;
            return true;
        } catch (Exception e) {
            fail("Cannot open device: " + e.getMessage());
            return false;
        }
    }

    private static void stopCapture() {
        if (capture != null) {
            capture.stop();
            capture = null;
        }
    }

    private static void fail(String reason) {
        // Must run before stopCapture, which makes isBroadcasting false.
        boolean wasActive = isBroadcasting() || wantBroadcast; // the server only needs a STOP if a broadcast was running or requested
        stopCapture();
        wantBroadcast = false;
        message = reason;
        if (wasActive) Net.CHANNEL.sendToServer(new BroadcastControlC2S(BroadcastControlC2S.Action.STOP));
    }

    /** Beats per minute from the broadcast itself, 0 when unknown. */
    public static float bpm() {
        // Reads 0 while only monitoring, even if the capture has a value.
        return capture != null && capture.isSending() ? capture.bpm : 0f;
    }

    /** Channel layout of the input, "" while nothing is being captured. */
    public static String channelLabel() {
        if (capture == null || !capture.isRunning()) return "";
        // Any other channel count, for example 4, is labelled "Mono".
        return switch (capture.channels()) {
            case 2 -> "Stereo (7.1 simulated)";
            case 6 -> "5.1 (back simulated)";
            case 8 -> "7.1";
            default -> "Mono";
        };
    }

    /** Level of left/right of the capture, for the meter - 0 when not capturing. */
    public static float peakLeft() {
        // Reads the last peak even from a capture that has stopped running.
        return capture != null ? capture.peakLeft : 0f;
    }

    public static float peakRight() {
        return capture != null ? capture.peakRight : 0f;
    }

    // --- settings, mirrored onto the capture object ---

    public static String device() {
        loadSettings();
        return device;
    }

    /** Switches the line on the fly: an open capture restarts on the new line. */
    public static void setDevice(String name) {
        loadSettings();
        // Picking the same line again does not restart the capture.
        if (name.equals(device)) return;
        device = name;
        saveSettings();
        message = "";
        if (capture != null) {
            // The sending state carries over to the new line; without a capture nothing is opened
            // here.
            boolean sending = capture.isSending();
            stopCapture();
            // If reopening fails, fail clears the wish and sends STOP when a broadcast was running
            // or wanted.
            if (ensureCapture() && sending) capture.setSending(true);
        }
    }

    public static float gain() {
        loadSettings();
        return gain;
    }

    public static void setGain(float value) {
        loadSettings();
        // Stored without writing the file; it reaches disk with the next saveSettings call.
        gain = value;
        if (capture != null) capture.gain = value;
    }

    public static boolean autoVolume() {
        loadSettings();
        return autoVolume;
    }

    public static void setAutoVolume(boolean value) {
        loadSettings();
        autoVolume = value;
        if (capture != null) capture.autoVolume = value;
    }

    /** Encoder quality of the voice messages sent out. */
    public static AudioCapture.Quality quality() {
        loadSettings();
        return quality;
    }

    public static void setQuality(AudioCapture.Quality value) {
        loadSettings();
        quality = value;
        if (capture != null) capture.quality = value;
    }

    /** Opus encoder effort 0-10 - CPU cost vs. voice quality. */
    public static int complexity() {
        loadSettings();
        return complexity;
    }

    public static void setComplexity(int value) {
        loadSettings();
        // Clamped to 0..10, so 12 becomes 10 and -1 becomes 0.
        complexity = Math.max(0, Math.min(10, value));
        if (capture != null) capture.complexity = complexity;
    }

    /** Gain the auto volume applies right now in dB, 0 without capture. */
    public static float autoVolumeDb() {
        return capture != null ? capture.autoVolumeDb() : 0f;
    }

    /** Auto mode: broadcast as soon as sound comes in, stop when silence persists. */
    public static boolean autoMode() {
        loadSettings();
        return autoMode;
    }

    /** Switches auto mode - broadcasting live follows the new mode at once. */
    public static void setAutoMode(boolean value) {
        loadSettings();
        // Setting the same mode again keeps the current message and capture as they are.
        if (value == autoMode) return;
        autoMode = value;
        saveSettings();
        message = "";
        if (value) {
            // Opens the input so the meter runs; a failure is left in message.
            ensureCapture();
        } else if (!isBroadcasting() && !wantBroadcast) {
            // Manual mode with no broadcast running or wanted closes the input completely.
            stopCapture();
        } else {
            requestStop(); // end the broadcast, the normal push-to-talk remains
        }
    }

    /** Broadcast channel */
    public static String channel() {
        loadSettings();
        return channel;
    }

    /** Whether beat detectors are active (only with a single output). */
    public static boolean beatDetectors() {
        return beatDetectors;
    }

    /** Number of outputs: 1 = one open broadcast, 2 = two at the same time. */
    public static int outputs() {
        loadSettings();
        return outputs;
    }

    /** Sets the number of outputs (1 or 2), saves it and resends START while broadcasting. */
    public static void setOutputs(int value) {
        loadSettings();
        // Any value other than 2 becomes 1.
        outputs = value == 2 ? 2 : 1;
        beatDetectors = outputs == 1; // beat detectors only with a single output
        saveSettings();
        channelChanged(); // resend START while broadcasting
    }

    /** Detected audio format of the chosen line, "" if unknown. */
    public static String formatLabel() {
        AudioCapture c = capture;
        // A null label from the capture is also turned into "".
        String label = c != null && c.isRunning() ? c.formatLabel() : null;
        return label != null ? label : "";
    }

    /** Clears a "Cannot open device" error so the line is tried again. */
    public static void retryDevice() {
        // Clearing the message lets tick open the capture again in auto mode.
        if (deviceFailed()) message = "";
    }

    /** True while no capture runs because opening the device failed. */
    public static boolean deviceFailed() {
        return (capture == null || !capture.isRunning()) && message.startsWith("Cannot open device");
    }

    /** The password entered for the channel; it is not saved to the config file. */
    public static String password() {
        return password;
    }

    /**
     * Sets the broadcast name and password and clears errors about them.
     */
    public static void setChannel(String name, String password) {
        loadSettings();
        // Both values are trimmed, and sendStart trims the channel again before sending.
        channel = name.trim();
        ClientBroadcast.password = password.trim();
        // Only errors about the channel or password are cleared; other messages stay.
        if (message.startsWith("Wrong password") || message.startsWith("Enter a channel")) {
            message = "";
        }
    }

    /** Gate threshold in dB for auto mode, -60..0. */
    public static float thresholdDb() {
        loadSettings();
        return thresholdDb;
    }

    public static void setThresholdDb(float value) {
        loadSettings();
        thresholdDb = value;
        if (capture != null) capture.threshold = dbToLinear(value);
    }

    private static float dbToLinear(float db) {
        // For example, -40 dB gives 0.01, -60 dB gives 0.001 and 0 dB gives 1.0.
        return (float) Math.pow(10, db / 20);
    }

    // --- persistence in the config directory ---

    private static Path settingsFile() {
        return FMLPaths.CONFIGDIR.get().resolve("voicespeakers-client.properties");
    }

    private static void loadSettings() {
        if (settingsLoaded) return;
        settingsLoaded = true;
        Path file = settingsFile();
        // Without a file every setting keeps its default.
        if (!Files.exists(file)) return;
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
            device = properties.getProperty("device", "Default");
            // Clamped to 0..2, so a stored 3.5 loads as 2.0.
            gain = Math.max(0f, Math.min(2f, Float.parseFloat(properties.getProperty("gain", "1.0"))));
            autoMode = Boolean.parseBoolean(properties.getProperty("auto", "false"));
            autoVolume = Boolean.parseBoolean(properties.getProperty("auto_volume", "true"));
            quality = AudioCapture.Quality.byName(properties.getProperty("quality", "high"));
            complexity = Math.max(0, Math.min(10,
                    Integer.parseInt(properties.getProperty("encoder_effort", "10").trim())));
            // Clamped to -60..0 dB.
            thresholdDb = Math.max(-60f, Math.min(0f, Float.parseFloat(properties.getProperty("threshold_db", "-40"))));
            channel = properties.getProperty("channel", "");
            // Output count 2 only if explicitly set - a fresh config starts with one output.
            outputs = "2".equals(properties.getProperty("outputs", "1")) ? 2 : 1;
            beatDetectors = outputs == 1;
        } catch (Exception e) {
            VoiceSpeakers.LOGGER.warn("Could not read {}", file, e);
        }
    }

    /**
     * Rewrites the whole file from the in-memory values, leaving out the password.
     */
    public static void saveSettings() {
        Properties properties = new Properties();
        properties.setProperty("device", device);
        properties.setProperty("gain", Float.toString(gain));
        properties.setProperty("auto", Boolean.toString(autoMode));
        properties.setProperty("auto_volume", Boolean.toString(autoVolume));
        // Written in lower case, matching the "high" default that loadSettings passes to byName.
        properties.setProperty("quality", quality.name().toLowerCase(Locale.ROOT));
        properties.setProperty("encoder_effort", Integer.toString(complexity));
        properties.setProperty("threshold_db", Float.toString(thresholdDb));
        properties.setProperty("channel", channel);
        properties.setProperty("outputs", Integer.toString(outputs));
        try (Writer writer = Files.newBufferedWriter(settingsFile())) {
            properties.store(writer, "Voice Speakers - sound input settings");
        } catch (Exception e) {
            VoiceSpeakers.LOGGER.warn("Could not save speaker input settings", e);
        }
    }
}
