/*
 * Runs the broadcast through the game host: it places a controller and a speaker, fills in the K
 * menu and clicks Start, then ticks until the client reports broadcasting. It then checks the
 * sound that is heard or, with no OpenAL device, the packet count. The second test checks that
 * each server refusal leaves no broadcast and keeps the Start label. It also checks that a
 * broadcast to MP3 players starts despite a wrong password.
 */
package de.zennolor.voicespeakers.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.audio.BroadcastManager;
import de.zennolor.voicespeakers.registry.ModRegistry;
import de.zennolor.voicespeakers.voice.VoiceSpeakersPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the live broadcast from the K menu to the speakers of a channel, and the server's refusals. */
class BroadcastTest extends AudioGameTest {

    @TempDir
    Path dir;

    @Test
    void startPlaysTheInputOnTheChannelsSpeakerUntilStop() throws Exception {
        useInput(dir);
        controller(new BlockPos(0, 0, 3), "Party", "pw");
        place(ModRegistry.SPEAKER_ITEM.get(), new BlockPos(1, 0, 3));
        Launcher.tick(2);

        openInput("Party", "pw", "Output: Speakers");
        // This counts the packets sent to the player before Start, for the comparison in the
        // branch without OpenAL.
        int sent = player.f_8906_.sentCount;
        ClientHost.click("Start");
        assertTrue(tickUntil(ClientBroadcast::isBroadcasting), ClientHost.printScreen());
        if (openAl()) {
            assertTrue(tickUntil(AudioGameTest::sourcePlaying), "the speaker's OpenAL source plays");
            // The speaker is east of the player, who faces south: it is heard on the left, and not
            // 34 blocks away, past its range of 32 (its source is kept up to 36).
            assertTrue(tickUntil(() -> {
                // Left must be over 1.5 times right, and right must be above 0, so the check
                // cannot pass on silence.
                double[] lr = heard();
                return lr[0] > 1.5 * lr[1] && lr[1] > 0;
            }), "heard on the left");
            Host.move(player, 1.5, 0, 37.5, 180, 0);
            assertTrue(tickUntil(() -> {
                double[] lr = heard();
                // Both channels must be exactly 0, not just quiet.
                return lr[0] + lr[1] == 0;
            }), "silent past the speaker's range");
        } else {
            // No OpenAL device here (no ALSOFT_CONF): the frames reaching the client are what is left to see.
            assertTrue(tickUntil(() -> player.f_8906_.sentCount > sent + 10), "audio frames reach the client");
        }
        // The status line names the channel and the count of speakers on it.
        assertTrue(ClientHost.printScreen().contains("● Live on \"Party\" - 1 speaker"), ClientHost.printScreen());

        ClientHost.click("Stop");
        Launcher.tick(2);
        assertFalse(BroadcastManager.isBroadcasting(player.m_20148_()));
        assertFalse(ClientBroadcast.isBroadcasting());
        assertTrue(ClientHost.printScreen().contains("Not broadcasting"), ClientHost.printScreen());
    }

    @Test
    void serverRefusesMissingVoiceChatEmptyChannelAndWrongPassword() throws Exception {
        useInput(dir);
        controller(new BlockPos(0, 0, 3), "Party", "pw");

        // An empty channel name gets its own message.
        refused("", "", "Enter a channel name first");
        refused("party", "PW", "Wrong password for channel \"party\"");
        VoicechatApi api = VoiceSpeakersPlugin.api();
        // Initializing the plugin with null leaves no voice chat API, so the server must refuse;
        // the finally block restores the saved API so the later steps and tests keep voice chat.
        new VoiceSpeakersPlugin().initialize(null);
        try {
            refused("Party", "pw", "Simple Voice Chat is missing on this server");
            assertTrue(ClientHost.printScreen().contains("Voice chat is not running on the server"));
        } finally {
            new VoiceSpeakersPlugin().initialize(api);
        }

        // A broadcast to MP3 players only needs no controller password.
        openInput("Party", "wrong", "Output: MP3 players");
        ClientHost.click("Start");
        assertTrue(tickUntil(() -> BroadcastManager.isBroadcasting(player.m_20148_())));
        ClientHost.click("Stop");
        Launcher.tick(2);
        assertFalse(BroadcastManager.isBroadcasting(player.m_20148_()));
    }

    private void refused(String channel, String password, String error) {
        openInput(channel, password, "Output: Speakers");
        ClientHost.click("Start");
        Launcher.tick(2);
        String screen = ClientHost.printScreen();
        assertTrue(screen.contains(error), screen);
        assertFalse(BroadcastManager.isBroadcasting(player.m_20148_()));
        // The button must still read Start, showing that the client did not switch to its Stop
        // state.
        assertTrue(ClientHost.widget("Start").m_6035_().getString().equals("Start"), screen);
    }
}
