/*
 * Sets up an MP3 player through its screen and checks the settings and engraving stored on the
 * item. The item then goes to a second player, Bob. The client must see Bob's MP3 state. A
 * broadcast started on the item's channel with MP3-player output must then reach Bob's entity and,
 * when OpenAL has a device, play.
 */
package de.zennolor.voicespeakers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.item.Mp3PlayerItem;
import de.zennolor.voicespeakers.item.Mp3Settings;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: the MP3 player's screen, its engraving, its state on other clients and a channel broadcast played from it. */
class Mp3Test extends AudioGameTest {

    @Test
    void screenSetsTheMp3AndABroadcastOnItsChannelPlaysFromTheCarrier(@TempDir Path dir) throws Exception {
        useInput(dir);
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.MP3_PLAYER.get()));
        Host.useItem(player);
        assertInstanceOf(Mp3Screen.class, ClientHost.screen());
        ClientHost.click("Speaker");
        ClientHost.setSlider("Volume", 0.8);
        ClientHost.setSlider("Range", 0.6);
        ClientHost.click("Play on Channel");
        ClientHost.type("Channel", "Radio");
        ClientHost.click("Engrave my name");
        ClientHost.click("Done");
        Launcher.tick(2);

        ItemStack mp3 = player.m_21205_();
        // The record read from the stack holds the screen's choices; volume slider 0.8 became 80
        // and the channel is Radio.
        assertEquals(new Mp3Settings(true, false, 80, 10, true, "Radio", false, false), Mp3Settings.read(mp3));
        assertEquals("Player", Mp3PlayerItem.engraving(mp3));
        Host.useItem(player);
        // After engraving, the Engraved: Player widget must have its f_93623_ flag false, as the
        // message says engraving works once only.
        assertFalse(ClientHost.widget("Engraved: Player").f_93623_, "engraving is once only");
        ClientHost.close();

        // Bob carries it; the client sees his MP3 state and hears the "Radio" broadcast from him.
        ServerPlayer bob = Host.join("Bob", 3.5, 0, 0.5);
        Host.give(bob, InteractionHand.MAIN_HAND, mp3.m_41777_());
        // Emptying the player's hand leaves Bob as the only carrier.
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Launcher.tick(2);
        // The client's copy of Bob must carry the MP3 state: the first flag false, then 80 and 10.
        assertEquals(new ClientMp3.State(false, 80, 10), ClientMp3.of(Host.clientCopy(bob)));

        // An empty password is used because output to MP3 players needs none, as BroadcastTest
        // also checks.
        openInput("Radio", "", "Output: MP3 players");
        ClientHost.click("Start");
        // Reception is checked on Bob's entity id, because the sound plays from the carrier.
        assertTrue(tickUntil(() -> SpeakerPlayback.isMp3Receiving(bob.m_19879_())), ClientHost.printScreen());
        if (openAl()) assertTrue(tickUntil(AudioGameTest::sourcePlaying), "Bob's MP3 player plays");
        ClientHost.click("Stop");
    }
}
