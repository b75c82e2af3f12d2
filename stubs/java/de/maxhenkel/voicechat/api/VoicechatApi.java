/* Host stand-in for Simple Voice Chat's VoicechatApi: only what the mod calls (host.VoiceChatHost implements it). */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoderMode;

public interface VoicechatApi {

    /** A 48 kHz mono encoder taking 960-sample frames. */
    OpusEncoder createEncoder(OpusEncoderMode mode);

    /** A 48 kHz mono decoder giving 960-sample frames. */
    OpusDecoder createDecoder();
}
