/*
 * Scales incoming voice chat audio on the client by the shared factor from VoiceFactor. Simple
 * Voice Chat calls initialize, which stores the API for other code, and registerEvents, which
 * sends entity, locational and static sounds to one handler that multiplies every sample.
 */
package de.zennolor.voicespeakers.voice;

import de.zennolor.voicespeakers.VoiceSpeakers;
import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import org.jetbrains.annotations.Nullable;

@ForgeVoicechatPlugin
public class VoiceSpeakersPlugin implements VoicechatPlugin {

    /**
     * Null until initialize runs; volatile so other threads see the stored API.
     */
    private static volatile VoicechatApi api;

    @Nullable
    public static VoicechatApi api() {
        return api;
    }

    @Override
    public String getPluginId() {
        return "voicespeakers";
    }

    @Override
    public void initialize(VoicechatApi voicechatApi) {
        api = voicechatApi;
        VoiceSpeakers.LOGGER.info("Voice Speakers connected to Simple Voice Chat");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(ClientReceiveSoundEvent.EntitySound.class, VoiceSpeakersPlugin::onVoice);
        registration.registerEvent(ClientReceiveSoundEvent.LocationalSound.class, VoiceSpeakersPlugin::onVoice);
        registration.registerEvent(ClientReceiveSoundEvent.StaticSound.class, VoiceSpeakersPlugin::onVoice);
    }

    private static void onVoice(ClientReceiveSoundEvent event) {
        float factor = VoiceFactor.get();
        // Leave the audio untouched when the volume is effectively unchanged
        if (factor >= 0.999f) return;

        short[] audio = event.getRawAudio();
        if (audio == null || audio.length == 0) return;

        // Writes into a new array and swaps it in with setRawAudio rather than editing the
        // received buffer.
        short[] quieter = new short[audio.length];
        for (int i = 0; i < audio.length; i++) {
            // The cast truncates toward zero, so 1001 at factor 0.5 gives 500 and -3 gives -1.
            quieter[i] = (short) (audio[i] * factor);
        }
        event.setRawAudio(quieter);
    }
}
