/*
 * Host stand-in for a sound card driver: a Java Sound mixer provider (registered in
 * META-INF/services) offering one capture device, WavMixer, while the system property
 * voicespeakers.input names a WAV file; with the property unset it offers no device.
 */
package host.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class WavMixerProvider extends MixerProvider {
    public static final String PROPERTY = "voicespeakers.input";

    @Override
    public Mixer.Info[] getMixerInfo() {
        return System.getProperty(PROPERTY) != null ? new Mixer.Info[] {WavMixer.INFO} : new Mixer.Info[0];
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (System.getProperty(PROPERTY) != null && (info == null || info == WavMixer.INFO)) {
            return WavMixer.INSTANCE;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
