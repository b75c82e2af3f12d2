/*
 * Runs once per client tick to fade the OpenAL listener gain between full volume and the
 * noise-cancelling level, publish a matching voice gain through VoiceFactor, and spawn headphone
 * note particles around nearby players. tick drives everything: with no world or player it calls
 * restore, otherwise noiseCancelling and then, unless mc.m_91104_() is true, particles.
 * worldFactor and voiceFactor are volatile so other threads can read the current gains.
 * listenerTouched records that the listener gain has been changed, and the cheap early-exit path
 * is taken only while it is false.
 */
package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.voice.VoiceFactor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

/**
 * While headphones with noise cancelling are worn, the world around you
 * fades away:
 * <ul>
 *  <li>World sounds are attenuated by pulling the OpenAL listener gain down.
 *      {@link #ANC_LEVEL} is how much of the world still leaks through.</li>
 *  <li>Voices follow the world gain unless the "hear voices" headphone
 *      setting is on; then the voice gain ({@link VoiceFactor}) ramps back
 *      up to full.</li>
 *  <li>The attenuation is faded in decibel steps per tick, so wearing or
 *      removing ANC never jumps.</li>
 * </ul>
 * Also spawns note particles at the ears of players wearing headphones.
 * Purely client-side.
 */
public final class HeadphoneEffects
{

    /** How much of the world still leaks through noise cancelling. */
    public static final float ANC_LEVEL = 0.06f;

    private static final float FADE_PER_TICK = 0.10f;

    /** Only show headphone particles within this range (sqr. blocks). */
    private static final double PARTICLE_RANGE_SQR = 32 * 32;

    /**
     * Never reaches zero, because the fade always clamps at ANC_LEVEL or 1, so the log10 in
     * noiseCancelling stays finite.
     */
    private static volatile float worldFactor = 1f;
    private static volatile float voiceFactor = 1f;
    /**
     * Recomputed at the start of every noiseCancelling call, before updateVoices reads it.
     */
    private static boolean muteVoices;
    private static boolean listenerTouched;

    private HeadphoneEffects()
    {
    }

    /** World-sound gain (1 = normal, ANC_LEVEL = noise cancelling). */
    public static float worldFactor()
    {
        return worldFactor;
    }

    /** Current gain for voice sounds. */
    public static float voiceFactor()
    {
        return voiceFactor;
    }

    /** Per client tick. */
    public static void tick(Minecraft mc)
    {
        if (mc.f_91073_ == null || mc.f_91074_ == null)
        {
            restore(mc);
            return;
        }

        noiseCancelling(mc);

        if (!mc.m_91104_())
        {
            particles(mc);
        }
    }

    /**
     * Smoothly fades the world gain towards its target and updates the voice
     * gain accordingly.
     */
    private static void noiseCancelling(Minecraft mc)
    {
        Mp3Settings own = ClientMp3.ownSettings();
        boolean active = own != null && own.headphones() && own.noiseCancelling();
        muteVoices = active && !own.hearVoices();
        float target = active ? ANC_LEVEL : 1f;

        // Early exit only when settled at the target with the listener untouched. Once attenuated,
        // listenerTouched stays true, so the gain is rewritten every tick and picks up changes to
        // the master volume.
        if (worldFactor == target && !listenerTouched)
        {
            updateVoices(worldFactor);
            return;
        }

        // fade in decibels, not linearly
        float db = 20f * (float) Math.log10(worldFactor);
        float targetDb = 20f * (float) Math.log10(target);
        float stepDb = 4.8f;
        db = db < targetDb ? Math.min(targetDb, db + stepDb) : Math.max(targetDb, db - stepDb);
        worldFactor = (float) Math.pow(10, db / 20f);

        applyListenerGain(mc, worldFactor);
        updateVoices(worldFactor);
        // The 0.999 threshold clears the flag only on the final step back to 0 dB, where the
        // factor is exactly 1. At the ANC level it stays set, which keeps the fade path running
        // every tick.
        listenerTouched = worldFactor < 0.999f;
    }

    /**
     * Called every tick, even after the world gain has settled, so the unmuted ramp keeps
     * advancing. Example from 0.06: 0.106, 0.180, 0.297, 0.486, 0.787, then capped at 1 on the
     * sixth tick.
     */
    private static void updateVoices(float world)
    {
        // muted voices follow the world gain (not below the ANC level),
        // otherwise they ramp back up to full volume
        float voices = muteVoices ? Math.max(world, ANC_LEVEL)
                : Math.min(1f, voiceFactor * 1.6f + 0.01f);
        voiceFactor = voices;
        VoiceFactor.set(voices);
    }

    /** Scales the global OpenAL listener gain. */
    private static void applyListenerGain(Minecraft mc, float factor)
    {
        if (ALC10.alcGetCurrentContext() == 0L)
        {
            return; // sound engine not up (yet)
        }
        // The listener gain is the master volume times factor. With master 0.5 at the ANC level,
        // the listener is set to 0.03.
        float master = mc.f_91066_.m_92147_(SoundSource.MASTER);
        AL10.alListenerf(AL10.AL_GAIN, master * factor);
    }

    /**
     * Resets both gains and the listener when there is no world or player. The guard makes later
     * calls do nothing once everything is back at 1.
     */
    private static void restore(Minecraft mc)
    {
        if (listenerTouched || worldFactor != 1f)
        {
            worldFactor = 1f;
            voiceFactor = 1f;
            VoiceFactor.set(1f);
            applyListenerGain(mc, 1f);
            listenerTouched = false;
        }
    }

    // ------------------------------------------------------------------
    // headphone particles

    private static void particles(Minecraft mc)
    {
        // With firstPerson true, the local player's own puffs are skipped below.
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        long time = mc.f_91073_.m_46467_();
        for (Player player : mc.f_91073_.m_6907_())
        {
            // Skips players for which m_20145_() is true and players farther than 32 blocks away
            // (squared distance above 1024).
            if (player.m_20145_() || player.m_20280_(mc.f_91074_) > PARTICLE_RANGE_SQR)
            {
                continue;
            }
            if (player == mc.f_91074_ && firstPerson)
            {
                continue;
            }
            // Staggered by entity id so that each player puffs once every 16 ticks at an offset of
            // id*7. Example: id 3 gives an offset of 21, so puffs happen when the game time modulo
            // 16 is 11.
            if ((time + player.m_19879_() * 7L) % 16 != 0)
            {
                continue; // one puff every 16 ticks
            }
            ClientMp3.State mp3 = ClientMp3.of(player);
            // Needs a ClientMp3 state with headphones set. The local player also needs
            // SpeakerPlayback.isMp3Receiving to report true for its id.
            if (mp3 == null || !mp3.headphones()
                    || player == mc.f_91074_ && !SpeakerPlayback.isMp3Receiving(player.m_19879_()))
            {
                continue;
            }

            // above one ear
            float yaw = player.m_6080_() * 0.017453292F;
            // A random sign picks one ear. px and pz form a sideways offset derived from the yaw,
            // which has been converted from degrees to radians, and are scaled by 0.45 blocks
            // below.
            double side = player.m_217043_().m_188499_() ? 1 : -1;
            double px = -Mth.m_14089_(yaw) * side;
            double pz = -Mth.m_14031_(yaw) * side;
            Vec3 head = player.m_146892_();
            double x = head.f_82479_ + px * 0.45;
            // Each puff gets a random height of 0.15 to 0.30 above the head position.
            double y = head.f_82480_ + 0.15 + player.m_217043_().m_188500_() * 0.15;
            double z = head.f_82481_ + pz * 0.45;
            // The first speed argument is a random value from 0 to 1 in steps of 1/24.
            mc.f_91073_.m_7106_(ParticleTypes.f_123758_, x, y,
                    z, player.m_217043_().m_188503_(25) / 24.0, 0, 0);
        }
    }
}
