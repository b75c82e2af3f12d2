/* Host stand-in for Simple Voice Chat's OpusEncoderMode: only the mode the mod uses. */
package de.maxhenkel.voicechat.api.opus;

public enum OpusEncoderMode {
    AUDIO
}
