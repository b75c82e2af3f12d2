/*
 * Tests of the beat detector block, called a translator here, turning a broadcast into redstone.
 * Each test lays a row of controller, Light Controller and translator on the shared floor, tunes
 * the controller, and sets the translator through its screen. It then starts a live 60 Hz
 * broadcast and sends BeatInfoC2S messages as the broadcasting client would, ticking the game to
 * read the block's POWERED state, the redstone beside it and its comparator value. The last test
 * round-trips saved tags and checks that bad values from a tag or a client are clamped.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.block.BeatDetectorBlock;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity.Output;
import de.zennolor.voicespeakers.client.BeatScreen;
import de.zennolor.voicespeakers.network.BeatInfoC2S;
import de.zennolor.voicespeakers.network.BeatSettingsC2S;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Job 7: translators turn a broadcast on their channel into redstone (BeatManager). */
class BeatDetectorBlockTest extends CabledGameTest {

    @Test
    void aTranslatorTurnsTheBroadcastOnItsChannelIntoRedstone() throws Exception {
        BlockPos translator = at(3);
        place(ModRegistry.CONTROLLER_ITEM, at(1));
        place(ModRegistry.LIGHT_CONTROLLER_ITEM, at(2));
        place(ModRegistry.BEAT_DETECTOR_ITEM, translator);
        tune(at(1), "party");
        use(translator);
        assertInstanceOf(BeatScreen.class, ClientHost.screen());
        assertTrue(text().contains("Follows channel \"party\""));
        // A Delay slider at 0.3 gives a delay of 3 ticks, as the next assertion reads back; 0.5
        // gives 5 in the settings test.
        ClientHost.setSlider("Delay", 0.3);
        ClientHost.close();
        // One tick lets the settings sent on close reach the server and come back to the client's
        // copy of the block entity that is read next.
        Launcher.tick(1);
        assertEquals(3, ((BeatDetectorBlockEntity) Host.clientLevel().m_7702_(translator)).getDelay());

        startBroadcast("party");
        // The comparator reads the lows of the live input.
        waitFor(() -> comparator(translator) > 0, "the comparator to read the lows");

        // A beat pulses the redstone after the 3-tick delay, for 2 ticks.
        Net.CHANNEL.sendToServer(beat(0, 10));
        // With the 3-tick delay, two ticks after the beat the block is still off, the third tick
        // powers it, and two ticks later it is off again.
        Launcher.tick(2);
        assertFalse(powered(translator));
        Launcher.tick(1);
        assertTrue(powered(translator));
        // A pulse drives the east neighbour at full strength, 15.
        assertEquals(15, redstoneBeside(translator));
        Launcher.tick(2);
        assertFalse(powered(translator));

        // As a level source (Beat pulse -> Track energy -> Lows) it sends the lows as redstone.
        use(translator);
        // Each click moves the output one step along the cycle, so two clicks land on LOWS, as
        // asserted below.
        ClientHost.click("Output");
        ClientHost.click("Output");
        ClientHost.close();
        waitFor(() -> redstoneBeside(translator) > 0, "the lows on the redstone");
        BeatDetectorBlockEntity server = (BeatDetectorBlockEntity) Host.level().m_7702_(translator);
        assertEquals(Output.LOWS, server.getOutput());
        // In level mode the redstone beside the block equals the server's level signal.
        assertEquals(server.getLevelSignal(), redstoneBeside(translator));
    }

    @Test
    void pulsesNeedTheSessionTheChannelTheDividerAndTheThreshold() throws Exception {
        // Three translators: one on the "party" network, one on a network tuned to "other", and
        // one whose network on the z = 4 row has a controller tuned to "party" but no Light
        // Controller.
        BlockPos translator = at(2), otherChannel = at(6), noLightController = new BlockPos(1, 0, 4);
        place(ModRegistry.CONTROLLER_ITEM, at(0));
        place(ModRegistry.LIGHT_CONTROLLER_ITEM, at(1));
        place(ModRegistry.BEAT_DETECTOR_ITEM, translator);
        place(ModRegistry.CONTROLLER_ITEM, at(4));
        place(ModRegistry.LIGHT_CONTROLLER_ITEM, at(5));
        place(ModRegistry.BEAT_DETECTOR_ITEM, otherChannel);
        place(ModRegistry.CONTROLLER_ITEM, new BlockPos(0, 0, 4));
        place(ModRegistry.BEAT_DETECTOR_ITEM, noLightController);
        tune(at(0), "party");
        tune(at(4), "other");
        tune(new BlockPos(0, 0, 4), "party");
        use(translator);
        // One click on Pulse leaves the divider at 2, as the settings test reads back, so only
        // even beat counters pulse.
        ClientHost.click("Pulse");
        // Delay 0 lets pulsesOn see a pulse one tick after the beat.
        ClientHost.setSlider("Delay", 0);
        // 8/15 gives a threshold of 8; the checks below show lows of 7 are rejected and lows of 8
        // pass, so the threshold is inclusive.
        ClientHost.setSlider("Threshold", 8 / 15.0);
        ClientHost.close();

        assertFalse(pulsesOn(beat(2, 15), translator), "no session running");
        startBroadcast("party");
        assertFalse(pulsesOn(beat(1, 15), translator), "odd beat with divider 2");
        assertFalse(pulsesOn(beat(2, 7), translator), "lows under the threshold");
        assertTrue(pulsesOn(beat(2, 8), translator));
        waitFor(() -> comparator(translator) > 0, "the lows of the live input");
        // Neither of these translators picks up the "party" broadcast.
        assertEquals(0, comparator(otherChannel), "translator on another channel");
        assertEquals(0, comparator(noLightController), "translator in a network without Light Controller");
    }

    @Test
    void settingsStayInBoundsAndSurviveSaving() {
        BlockPos pos = at(2);
        place(ModRegistry.BEAT_DETECTOR_ITEM, pos);
        use(pos);
        ClientHost.click("Pulse");
        ClientHost.setSlider("Delay", 0.5);
        ClientHost.setSlider("Threshold", 9 / 15.0);
        ClientHost.close();
        // Lets the settings sent on close reach the server before its block entity is read.
        Launcher.tick(1);

        BeatDetectorBlockEntity server = (BeatDetectorBlockEntity) Host.level().m_7702_(pos);
        CompoundTag saved = server.m_187482_();
        BeatDetectorBlockEntity loaded = loaded(pos, saved);
        // Saving the loaded copy gives back the same tag, so no setting is lost or added in the
        // round trip.
        assertEquals(saved, loaded.m_187482_());
        assertEquals(2, loaded.getDivider());
        assertEquals(5, loaded.getDelay());
        assertEquals(9, loaded.getThreshold());
        assertEquals(player.m_20148_(), loaded.getOwner());

        // A tag with an out-of-range Output, a Threshold of 20, a Divider of 3 and no Delay loads
        // as BEAT, 15, 1 and DEFAULT_DELAY.
        CompoundTag damaged = new CompoundTag();
        damaged.m_128405_("Output", 9);
        damaged.m_128405_("Threshold", 20);
        damaged.m_128405_("Divider", 3);
        BeatDetectorBlockEntity repaired = loaded(pos, damaged);
        assertEquals(Output.BEAT, repaired.getOutput());
        assertEquals(15, repaired.getThreshold());
        assertEquals(1, repaired.getDivider());
        assertEquals(BeatDetectorBlockEntity.DEFAULT_DELAY, repaired.getDelay());

        // Out-of-range values from a client are clamped the same way.
        Net.CHANNEL.sendToServer(new BeatSettingsC2S(new long[] {pos.m_121878_()}, Output.LOWS, 20, 3, 99));
        Launcher.tick(1);
        assertEquals(15, server.getThreshold());
        assertEquals(1, server.getDivider());
        assertEquals(BeatDetectorBlockEntity.MAX_DELAY, server.getDelay());
    }

    /** A beat as the broadcasting client's detector reports it. */
    private static BeatInfoC2S beat(int counter, int lows) {
        // The lows value fills two slots; the remaining fields are false or zero, except a tempo
        // of 120, and the band array is all zeros.
        return new BeatInfoC2S(true, counter, false, 0, 0, lows, 0, 0, lows, 120f, new int[BeatInfoC2S.BANDS]);
    }

    /** Sends the beat and reports whether the (undelayed) translator pulsed; lets a pulse run out. */
    private boolean pulsesOn(BeatInfoC2S beat, BlockPos translator) {
        Net.CHANNEL.sendToServer(beat);
        Launcher.tick(1);
        boolean pulsed = powered(translator);
        // Three more ticks let a 2-tick pulse run out, so the next call starts unpowered.
        Launcher.tick(3);
        return pulsed;
    }

    private BeatDetectorBlockEntity loaded(BlockPos pos, CompoundTag tag) {
        // A fresh block entity built from the block state at pos and loaded from the tag, without
        // being put into the level.
        BeatDetectorBlockEntity be = new BeatDetectorBlockEntity(pos, Host.level().m_8055_(pos));
        be.m_142466_(tag);
        return be;
    }

    private static boolean powered(BlockPos pos) {
        return Host.level().m_8055_(pos).m_61143_(BeatDetectorBlock.POWERED);
    }

    private static int redstoneBeside(BlockPos pos) {
        // Reads the redstone signal at the block's east neighbour.
        return Host.level().m_277086_(pos.m_121945_(Direction.EAST));
    }

    private static int comparator(BlockPos pos) {
        // Reads the comparator value the block state reports at pos.
        return Host.level().m_8055_(pos).m_60674_(Host.level(), pos);
    }
}
