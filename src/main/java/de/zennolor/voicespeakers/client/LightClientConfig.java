/*
 * Reads four strength values from a properties file once, on the first call to beamStrength or
 * laserStrength, clamps them to 0..2 and writes the full set back. Each getter then picks the
 * shader or the plain value depending on shadersOn. shadersOn asks Iris through reflection at most
 * once a second and falls back to false when Iris is absent or the call fails. A file that cannot
 * be read is not written back; its values stay at the defaults.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.VoiceSpeakers;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Party light rendering settings kept on the client: how strong the beams and laser cones glow.
 * They are set in config/voicespeakers-lights.properties, separately with and without shaders on,
 * and take effect the next time the client starts.
 * <p>
 * 1 means as designed, 0 fully off, 2 double strength.
 */
public final class LightClientConfig {
    /**
     * Defaults used when the file lacks a key or holds a non-number; the shader variants start
     * lower.
     */
    private static float beamStrength = 1.0F;
    private static float beamStrengthShaders = 0.25F;
    private static float laserStrength = 1.0F;
    private static float laserStrengthShaders = 0.6F;
    /**
     * Set at the start of load, so a failed read or write is not retried on the next getter call.
     */
    private static boolean loaded;

    private LightClientConfig() {
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("voicespeakers-lights.properties");
    }

    private static void load() {
        loaded = true;
        Path file = file();
        Properties props = new Properties();
        // A missing file is not an error: props stays empty and every key falls back to its
        // default.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (Exception e) {
                // The defaults stay, and the unreadable file is left as it is.
                VoiceSpeakers.LOGGER.warn("Could not read {}", file, e);
                return;
            }
        }
        beamStrength = read(props, "beamStrength", beamStrength);
        beamStrengthShaders = read(props, "beamStrengthShaders", beamStrengthShaders);
        laserStrength = read(props, "laserStrength", laserStrength);
        laserStrengthShaders = read(props, "laserStrengthShaders", laserStrengthShaders);
        // Write back, so missing options show up in the file.
        props.setProperty("beamStrength", Float.toString(beamStrength));
        props.setProperty("beamStrengthShaders", Float.toString(beamStrengthShaders));
        props.setProperty("laserStrength", Float.toString(laserStrength));
        props.setProperty("laserStrengthShaders", Float.toString(laserStrengthShaders));
        // Stored on every load, even if the file already existed, which also rewrites clamped
        // values.
        try (Writer writer = Files.newBufferedWriter(file)) {
            props.store(writer, "Voice Speakers party lights: beam strength 0 (off) - 2, separately with and without shaders. Changes apply after a restart.");
        } catch (Exception e) {
            VoiceSpeakers.LOGGER.warn("Could not write {}", file, e);
        }
    }

    private static float read(Properties props, String key, float fallback) {
        try {
            // Clamps to 0..2: "3.5" becomes 2 and "-1" becomes 0, while "abc" throws and returns
            // the fallback.
            return Math.max(0f, Math.min(2f, Float.parseFloat(props.getProperty(key, Float.toString(fallback)))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Iris lookups are resolved once; shaderInUse stays null if the class or its methods cannot be
     * found.
     */
    private static Method shaderInUse;
    private static Object irisApi;
    private static boolean irisChecked;
    private static boolean shadersOn;
    /**
     * Time of the last real check in milliseconds; it starts at 0, so the first call always
     * checks.
     */
    private static long lastShaderCheck;

    /**
     * Is a shader pack running right now?
     * Iris is asked over reflection, so that it stays an optional mod.
     * The answer is cached for a second.
     */
    public static boolean shadersOn() {
        long now = System.currentTimeMillis();
        if (now - lastShaderCheck < 1000) {
            return shadersOn;
        }
        lastShaderCheck = now;
        // The class lookup happens once per run, and a failure leaves shadersOn false from then
        // on.
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = api.getMethod("getInstance").invoke(null);
                shaderInUse = api.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                shaderInUse = null;
            }
        }
        if (shaderInUse == null) {
            shadersOn = false;
        } else {
            try {
                shadersOn = (Boolean) shaderInUse.invoke(irisApi);
            } catch (Throwable ignored) {
                shadersOn = false;
            }
        }
        return shadersOn;
    }

    public static float beamStrength() {
        if (!loaded) load();
        // Loads first, then picks the value for the current shader state, which is re-evaluated on
        // every call.
        return shadersOn() ? beamStrengthShaders : beamStrength;
    }

    public static float laserStrength() {
        if (!loaded) load();
        return shadersOn() ? laserStrengthShaders : laserStrength;
    }
}
