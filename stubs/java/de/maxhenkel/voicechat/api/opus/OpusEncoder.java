/* Host stand-in for Simple Voice Chat's OpusEncoder: only what the mod calls. */
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {

    /** Encodes one frame of mono 48 kHz samples into one Opus packet. */
    byte[] encode(short[] rawAudio);

    void resetState();

    void close();
}
