/* Host stand-in for Simple Voice Chat's ClientReceiveSoundEvent and its three kinds: only what the mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface ClientReceiveSoundEvent {

    /** The received audio, mono 48 kHz. */
    short[] getRawAudio();

    /** Replaces the audio that is played. */
    void setRawAudio(short[] rawAudio);

    interface EntitySound extends ClientReceiveSoundEvent {
    }

    interface LocationalSound extends ClientReceiveSoundEvent {
    }

    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
