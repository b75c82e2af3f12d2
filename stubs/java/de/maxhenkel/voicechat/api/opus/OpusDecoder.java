/* Host stand-in for Simple Voice Chat's OpusDecoder: only what the mod calls. */
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {

    /** Decodes one Opus packet to mono 48 kHz samples; null or empty conceals one lost frame. */
    short[] decode(byte[] data);

    void resetState();

    void close();
}
