/*
 * Finds a Concentus Opus library at runtime by trying each name prefix in PACKAGES. It binds the
 * encoder, decoder and enum constants to static method handles, then checks them with a one-frame
 * round trip. available() runs this search once and caches the result. Encoder and Decoder work
 * only after it has returned true, because until then the handles are null. Every codec call goes
 * through MethodHandle.invoke, so library errors surface as Throwable from the constructors and
 * methods.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.VoiceSpeakers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

/**
 * Reflection bridge to a Concentus Opus port (optional dependency), looked up
 * in the packages {@code io.github.jaredmdobson.concentus} and
 * {@code org.concentus}.
 *
 * Encoding runs at 48 kHz with music tuning (audio application, music signal).
 * If neither package is usable, {@link #available()} is false and that audio
 * falls back to the voice chat codec.
 */
public final class HqOpus
{

    public static final int RATE = 48000;
    /** Samples per channel in a 20 ms frame at 48 kHz. */
    public static final int FRAME = RATE / 50;
    /**
     * Size of the reused output buffer, and the limit passed to each encode call.
     */
    private static final int MAX_PACKET = 1275;

    // candidate packages, tried in order
    private static final String[] PACKAGES = {
        "io.github.jaredmdobson.concentus.",
        "org.concentus."
    };

    /**
     * Set on the first call to available(), before searching, so a failed search is never
     * repeated.
     */
    private static boolean loaded;
    private static boolean available;

    /**
     * Shared by every Encoder and Decoder; assigned only inside load.
     */
    private static MethodHandle newEncoder, setBitrate, setSignal, setComplexity, encode, resetEncoder;
    private static MethodHandle newDecoder, decode, resetDecoder;
    private static Object applicationAudio, signalMusic;

    private HqOpus()
    {
    }

    /** True once a working Concentus package was found. */
    public static synchronized boolean available()
    {
        // Being synchronized keeps two concurrent first calls from both running the search.
        if (!loaded)
        {
            loaded = true;
            for (String pkg : PACKAGES)
            {
                // The first package that loads wins; later prefixes are not tried.
                if (load(pkg))
                {
                    available = true;
                    VoiceSpeakers.LOGGER.info("High quality Opus ready ({}OpusEncoder)", pkg);
                    break;
                }
            }
            if (!available)
            {
                VoiceSpeakers.LOGGER.warn("Concentus not found - speaker audio falls back "
                        + "to the voice chat codec");
            }
        }
        return available;
    }

    @SuppressWarnings("unchecked")
    private static boolean load(String pkg)
    {
        try
        {
            ClassLoader cl = HqOpus.class.getClassLoader();
            Class<?> enc = Class.forName(pkg + "OpusEncoder", true, cl);
            Class<?> dec = Class.forName(pkg + "OpusDecoder", true, cl);
            // The unchecked casts give Enum.valueOf the enum class type it needs, since
            // Class.forName returns Class<?>.
            Class<? extends Enum> app = (Class<? extends Enum>) Class.forName(pkg + "OpusApplication", true, cl);
            Class<? extends Enum> sig = (Class<? extends Enum>) Class.forName(pkg + "OpusSignal", true, cl);
            MethodHandles.Lookup l = MethodHandles.publicLookup();

            // Each lookup needs an exact public signature. A mismatch throws, which rejects this
            // package.
            newEncoder = l.findConstructor(enc,
                    MethodType.methodType(void.class, int.class, int.class, app));
            setBitrate = l.findVirtual(enc, "setBitrate", MethodType.methodType(void.class, int.class));
            setSignal = l.findVirtual(enc, "setSignalType", MethodType.methodType(void.class, sig));
            setComplexity = l.findVirtual(enc, "setComplexity", MethodType.methodType(void.class, int.class));
            encode = l.findVirtual(enc, "encode",
                    MethodType.methodType(int.class, short[].class, int.class, int.class,
                            byte[].class, int.class, int.class));
            resetEncoder = l.findVirtual(enc, "resetState", MethodType.methodType(void.class));

            newDecoder = l.findConstructor(dec, MethodType.methodType(void.class, int.class, int.class));
            decode = l.findVirtual(dec, "decode",
                    MethodType.methodType(int.class, byte[].class, int.class, int.class,
                            short[].class, int.class, int.class, boolean.class));
            resetDecoder = l.findVirtual(dec, "resetState", MethodType.methodType(void.class));

            // Enum.valueOf throws if a constant is missing, which also rejects the package.
            applicationAudio = Enum.valueOf(app, "OPUS_APPLICATION_AUDIO");
            signalMusic = Enum.valueOf(sig, "OPUS_SIGNAL_MUSIC");

            // smoke test: encode and decode one silent stereo frame
            Encoder e = new Encoder(2, 128000, 10);
            // FRAME * 2 is one stereo 20 ms frame, 1920 zero samples. Any exception from encoding
            // or decoding falls into the catch and marks the package unusable.
            new Decoder(2).decode(e.encode(new short[FRAME * 2]));
            return true;
        }
        catch (Throwable t)
        {
            // A missing class is the expected case for an absent package and is not logged; any
            // other failure is logged with its cause.
            if (!(t instanceof ClassNotFoundException))
            {
                VoiceSpeakers.LOGGER.warn("Concentus at {} is not usable", pkg, t);
            }
            return false;
        }
    }

    /** 48 kHz music-tuned encoder. */
    public static final class Encoder
    {
        private final Object handle;
        private final byte[] out = new byte[MAX_PACKET];
        private final int channels;

        /**
         * Requires available() to be true. Complexity is clamped to 0..10, so 12 becomes 10; the
         * bitrate is passed through unchanged.
         */
        public Encoder(int channels, int bitrate, int complexity) throws Throwable
        {
            this.channels = channels;
            this.handle = newEncoder.invoke(RATE, channels, applicationAudio);
            setBitrate.invoke(handle, bitrate);
            setSignal.invoke(handle, signalMusic);
            setComplexity.invoke(handle, Math.max(0, Math.min(10, complexity)));
        }

        /** @param pcm one interleaved frame, {@link HqOpus#FRAME} samples per channel */
        public byte[] encode(short[] pcm) throws Throwable
        {
            // FRAME is passed as the per-channel frame size, so pcm must hold FRAME × channels
            // interleaved samples, 1920 for stereo.
            int n = (int) encode.invoke(handle, pcm, 0, FRAME, out, 0, MAX_PACKET);
            // out is reused between calls, so the result is copied to exactly n bytes; a negative
            // return gives an empty array.
            return Arrays.copyOf(out, Math.max(0, n));
        }

        public void reset() throws Throwable
        {
            resetEncoder.invoke(handle);
        }

        public int channels()
        {
            return channels;
        }
    }

    public static final class Decoder
    {
        private final Object handle;
        private final int channels;

        public Decoder(int channels) throws Throwable
        {
            this.channels = channels;
            this.handle = newDecoder.invoke(RATE, channels);
        }

        /** A null packet is decoded with length 0 (lost packet). */
        public short[] decode(byte[] packet) throws Throwable
        {
            // The output is interleaved, FRAME × channels samples, for example 1920 for stereo.
            short[] pcm = new short[FRAME * channels];
            int len = packet != null ? packet.length : 0;
            int n = (int) decode.invoke(handle, packet, 0, len, pcm, 0, FRAME, false);
            // When fewer samples come back, the tail is zeroed from n × channels onward; for
            // stereo with n = 480 that is indices 960 to 1919. A negative n zeroes the whole
            // buffer.
            if (n < FRAME)
            {
                Arrays.fill(pcm, Math.max(0, n) * channels, pcm.length, (short) 0);
            }
            return pcm;
        }

        public void reset() throws Throwable
        {
            resetDecoder.invoke(handle);
        }

        public int channels()
        {
            return channels;
        }
    }
}
