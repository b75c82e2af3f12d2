/*
 * Host stand-in for Simple Voice Chat itself: its plugin loading, its API (real Opus through
 * Concentus, 48 kHz mono 960-sample frames as voice chat uses) and its posting of received voice
 * audio (ClientReceiveSoundEvent) to the handlers plugins registered.
 */
package host;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public final class VoiceChatHost {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SIZE = 960;
    /** Largest Opus packet for one frame. */
    private static final int MAX_PACKET = 1275;

    /** Where plugin classes are looked for. */
    private static final String ROOT = "de/zennolor/voicespeakers";

    private record Handler(Class<?> type, Consumer<Object> action) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final List<VoicechatPlugin> PLUGINS = new CopyOnWriteArrayList<>();
    private static VoicechatApi api;

    private VoiceChatHost() {
    }

    /**
     * Finds the classes under ROOT marked @ForgeVoicechatPlugin on the class path (directories and
     * jars), constructs each, calls initialize with the API and registerEvents. Runs once; later
     * calls return the same API.
     */
    public static synchronized VoicechatApi load() {
        if (api != null) {
            return api;
        }
        api = new Api();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = VoiceChatHost.class.getClassLoader();
        }
        EventRegistration registration = new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                HANDLERS.add(new Handler(eventClass, (Consumer<Object>) onEvent));
            }
        };
        try {
            // Plugins are found only by scanning the bytes of class files under ROOT for the
            // annotation's descriptor. Simple Voice Chat on Forge instead takes annotated plugins
            // from every loaded mod, so a plugin outside ROOT is never constructed here.
            for (String name : markedClasses(loader, ForgeVoicechatPlugin.class)) {
                Class<?> c = Class.forName(name, false, loader);
                if (!c.isAnnotationPresent(ForgeVoicechatPlugin.class) || !VoicechatPlugin.class.isAssignableFrom(c)) {
                    continue;
                }
                VoicechatPlugin plugin = (VoicechatPlugin) c.getDeclaredConstructor().newInstance();
                plugin.initialize(api);
                plugin.registerEvents(registration);
                PLUGINS.add(plugin);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the voice chat plugins", e);
        }
        return api;
    }

    /** Null before load(). */
    public static synchronized VoicechatApi api() {
        return api;
    }

    public static List<VoicechatPlugin> plugins() {
        return PLUGINS;
    }

    /**
     * Hands received voice audio to the plugins' handlers whose event type the event is, in the
     * order they were registered, as voice chat does before playing it.
     *
     * @return the audio to play, as the handlers left it
     */
    public static short[] postClientSound(ClientReceiveSoundEvent event) {
        // Handlers run strictly in the order they were registered, with no priorities. The event
        // is passed on whatever a handler does, and the returned audio is whatever array the last
        // setRawAudio left, or the original if none called it.
        for (Handler h : HANDLERS) {
            if (h.type().isInstance(event)) {
                h.action().accept(event);
            }
        }
        return event.getRawAudio();
    }

    /** Names of the .class files under ROOT whose bytes mention the annotation (the plugin's, or the launcher's @Mod). */
    static Set<String> markedClasses(ClassLoader loader, Class<?> annotation) throws Exception {
        byte[] mark = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.ISO_8859_1);
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources(ROOT);
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (url.getProtocol().equals("file")) {
                Path root = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        if (p.toString().endsWith(".class") && marked(Files.readAllBytes(p), mark)) {
                            names.add(className(ROOT + "/" + root.relativize(p).toString().replace('\\', '/')));
                        }
                    }
                }
            } else if (url.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
                        String n = entry.getName();
                        if (n.startsWith(ROOT + "/") && n.endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (marked(in.readAllBytes(), mark)) {
                                    names.add(className(n));
                                }
                            }
                        }
                    }
                }
            }
        }
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean marked(byte[] classFile, byte[] mark) {
        outer:
        for (int i = 0; i <= classFile.length - mark.length; i++) {
            for (int j = 0; j < mark.length; j++) {
                if (classFile[i + j] != mark[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    private static final class Api implements VoicechatApi {
        @Override
        public OpusEncoder createEncoder(OpusEncoderMode mode) {
            OpusApplication application = switch (mode) {
                case AUDIO -> OpusApplication.OPUS_APPLICATION_AUDIO;
            };
            try {
                return new Encoder(new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, application));
            } catch (OpusException e) {
                throw new IllegalStateException("Could not create an Opus encoder", e);
            }
        }

        @Override
        public OpusDecoder createDecoder() {
            try {
                return new Decoder(new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1));
            } catch (OpusException e) {
                throw new IllegalStateException("Could not create an Opus decoder", e);
            }
        }
    }

    private static final class Encoder implements OpusEncoder {
        private io.github.jaredmdobson.concentus.OpusEncoder opus;
        private final byte[] out = new byte[MAX_PACKET];

        Encoder(io.github.jaredmdobson.concentus.OpusEncoder opus) {
            this.opus = opus;
        }

        @Override
        public byte[] encode(short[] rawAudio) {
            try {
                int n = open().encode(rawAudio, 0, rawAudio.length, out, 0, out.length);
                return Arrays.copyOf(out, n);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus encoding failed", e);
            }
        }

        @Override
        public void resetState() {
            open().resetState();
        }

        @Override
        public void close() {
            opus = null;
        }

        private io.github.jaredmdobson.concentus.OpusEncoder open() {
            if (opus == null) {
                throw new IllegalStateException("Encoder is closed");
            }
            return opus;
        }
    }

    private static final class Decoder implements OpusDecoder {
        private io.github.jaredmdobson.concentus.OpusDecoder opus;

        Decoder(io.github.jaredmdobson.concentus.OpusDecoder opus) {
            this.opus = opus;
        }

        @Override
        public short[] decode(byte[] data) {
            short[] pcm = new short[FRAME_SIZE];
            try {
                // A null packet makes Concentus conceal one lost frame.
                boolean lost = data == null || data.length == 0;
                int n = open().decode(lost ? null : data, 0, lost ? 0 : data.length, pcm, 0, FRAME_SIZE, false);
                return n == FRAME_SIZE ? pcm : Arrays.copyOf(pcm, n);
            } catch (OpusException e) {
                throw new IllegalStateException("Opus decoding failed", e);
            }
        }

        @Override
        public void resetState() {
            open().resetState();
        }

        @Override
        public void close() {
            opus = null;
        }

        private io.github.jaredmdobson.concentus.OpusDecoder open() {
            if (opus == null) {
                throw new IllegalStateException("Decoder is closed");
            }
            return opus;
        }
    }

    /** Received voice audio, as voice chat hands it to plugins before playing it. */
    public abstract static class ReceivedSound implements ClientReceiveSoundEvent {
        private short[] rawAudio;

        protected ReceivedSound(short[] rawAudio) {
            this.rawAudio = rawAudio;
        }

        @Override
        public short[] getRawAudio() {
            return rawAudio;
        }

        @Override
        public void setRawAudio(short[] rawAudio) {
            this.rawAudio = rawAudio;
        }
    }

    /** Voice of a player heard at the player. */
    public static final class EntitySound extends ReceivedSound implements ClientReceiveSoundEvent.EntitySound {
        public EntitySound(short[] rawAudio) {
            super(rawAudio);
        }
    }

    /** Voice heard at a fixed position. */
    public static final class LocationalSound extends ReceivedSound implements ClientReceiveSoundEvent.LocationalSound {
        public LocationalSound(short[] rawAudio) {
            super(rawAudio);
        }
    }

    /** Voice heard without a position (e.g. a group). */
    public static final class StaticSound extends ReceivedSound implements ClientReceiveSoundEvent.StaticSound {
        public StaticSound(short[] rawAudio) {
            super(rawAudio);
        }
    }
}
