/*
 * Finds methods on the SoundPhysics class by reflection and calls them each tick for a few active
 * speaker sources. init() runs once, on the first isAvailable() call, and fills the static Method
 * handles. The six-argument processSound is preferred; otherwise the pair
 * setLastSoundCategoryAndName plus onPlaySound is used. tick() rotates through
 * SpeakerPlayback.activeSources() with a shared cursor. Any failure during a call clears every
 * handle, so later ticks do nothing.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.VoiceSpeakers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Hook into Sound Physics Remastered, if installed, so the speakers get its
 * reverb and occlusion. Nothing is disabled by a version check; instead every
 * hook used is looked up by signature once and used if present. If nothing
 * fits, nothing is called and the speakers use their own wall damping.
 */
public final class SoundPhysicsCompat {

    private static final ResourceLocation SOUND = new ResourceLocation("voicespeakers", "speaker");

    /**
     * Set at the start of init(), so a missing class or a failed lookup is never retried.
     */
    private static boolean checked;
    private static Method processSound;
    private static Method setLastSound, onPlaySound;
    /**
     * Holds either SOUND itself or its toString(), chosen to match the last parameter of the
     * method that was found.
     */
    private static Object soundName;
    /** Staggering of the ray casts: at most this many sound sources per tick. */
    private static final int SOURCES_PER_TICK = 4;
    /**
     * Grows by one per processed source across ticks. The list index is taken with floorMod, so it
     * stays in range even after the int wraps negative.
     */
    private static int cursor;

    private SoundPhysicsCompat() {}

    private static void init() {
        checked = true;
        Class<?> type;
        try {
            type = Class.forName("com.sonicether.soundphysics.SoundPhysics");
        } catch (Throwable t) {
            return;
        }
        try {
            // If several public methods match, the last one seen wins, along with its name form.
            for (Method m : type.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                // processSound(int, double, double, double, SoundSource, name)
                if (m.getName().equals("processSound") && p.length == 6
                        && p[0] == int.class && p[1] == double.class && p[2] == double.class
                        && p[3] == double.class && p[4] == SoundSource.class && name(p[5]) != null) {
                    processSound = m;
                    soundName = name(p[5]);
                }
            }
            if (processSound == null) {
                // Older hooks: set the sound name, then play the sound.
                for (Method m : type.getMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    if (m.getName().equals("setLastSoundCategoryAndName") && p.length == 2
                            && p[0] == SoundSource.class && name(p[1]) != null) {
                        setLastSound = m;
                        soundName = name(p[1]);
                    } else if (m.getName().equals("onPlaySound") && p.length == 4
                            && p[0] == double.class && p[1] == double.class
                            && p[2] == double.class && p[3] == int.class) {
                        onPlaySound = m;
                    }
                }
                // The older path needs both methods. If only one was found, both are dropped so
                // isAvailable() never reports half a pair.
                if (setLastSound == null || onPlaySound == null) {
                    setLastSound = null;
                    onPlaySound = null;
                }
            }
            if (processSound == null && onPlaySound == null) {
                VoiceSpeakers.LOGGER.info(
                        "Sound Physics Remastered found, but this version has no API for other mods' sounds - speakers use their own wall damping instead");
            } else {
                VoiceSpeakers.LOGGER.info("Sound Physics Remastered found - speakers get its reverb and occlusion");
            }
        } catch (Throwable t) {
            VoiceSpeakers.LOGGER.warn(
                    "Sound Physics Remastered found, but its API could not be read ({}) - speakers use their own wall damping instead",
                    t.toString());
            processSound = null;
            setLastSound = null;
            onPlaySound = null;
        }
    }

    /** The parameter is the sound name as a String or as a ResourceLocation; null for any other type. */
    private static Object name(Class<?> type) {
        if (type == String.class) return SOUND.toString();
        if (type == ResourceLocation.class) return SOUND;
        return null;
    }

    /** True if a usable Sound Physics API was found. */
    public static boolean isAvailable() {
        if (!checked) init();
        // Either the single call or the complete older pair makes the API usable. process() relies
        // on this to pick its branch.
        return processSound != null || onPlaySound != null;
    }

    /**
     * Called once per client tick: feed the mod a few of the current source
     * positions, taking turns across ticks.
     */
    public static void tick() {
        if (!isAvailable() || SpeakerPlayback.activeSources().isEmpty()) return;
        // A copy, so the list stays fixed while its sources are processed.
        List<SpeakerPlayback.Source> all = new ArrayList<>(SpeakerPlayback.activeSources());
        if (all.isEmpty()) return;
        // With ten sources and cursor at 0, one tick handles indexes 0 to 3, the next 4 to 7, then
        // 8, 9, 0, 1. With two sources, both are handled every tick.
        int n = Math.min(SOURCES_PER_TICK, all.size());
        for (int i = 0; i < n; i++) {
            SpeakerPlayback.Source s = all.get(Math.floorMod(cursor++, all.size()));
            process(s);
        }
    }

    private static void process(SpeakerPlayback.Source s) {
        try {
            if (processSound != null) {
                processSound.invoke(null, s.id, s.x, s.y, s.z, SoundSource.RECORDS, soundName);
            } else {
                setLastSound.invoke(null, SoundSource.RECORDS, soundName);
                onPlaySound.invoke(null, s.x, s.y, s.z, s.id);
            }
        } catch (Throwable t) {
            VoiceSpeakers.LOGGER.warn("Sound Physics processing failed ({}), speakers use their own wall damping", t.toString());
            // Clearing all handles makes isAvailable() false for the rest of the session, because
            // checked stays true and init() does not run again.
            processSound = null;
            setLastSound = null;
            onPlaySound = null;
        }
    }
}
