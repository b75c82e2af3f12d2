/*
 * Checks the Light Controller's screen from clicks all the way to server state and a running show.
 * One test sets up a light group, turns a light off, picks an audio style and saves two presets,
 * then starts a broadcast and waits until the cached light state is live and the music-starts
 * preset has fired. The other test follows preset triggers as presets are renamed, updated and
 * deleted, and then sends a hand-made TRIGGERS message to check how the server handles values out
 * of range. Both tests build the rig with wire() and read the server's LightControllerBlockEntity
 * only after the clicks have had a launcher tick.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.audio.LightAnalysis;
import de.zennolor.voicespeakers.audio.LightPresets;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.block.LightControllerBlockEntity;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.client.BeatScreen;
import de.zennolor.voicespeakers.client.LightControllerScreen;
import de.zennolor.voicespeakers.network.LightControllerC2S;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Job 8: the Light Controller's screen and, with music, its show (LightDriver, LightPresets). */
class LightControllerTest extends CabledGameTest {

    private static final BlockPos CONTROLLER = at(1), LIGHT_CONTROLLER = at(2), LIGHT = at(3), TRANSLATOR = at(4);

    @Test
    void itsTabsSetUpTheShowThatMusicThenRuns() throws Exception {
        wire();
        use(LIGHT_CONTROLLER);
        assertInstanceOf(LightControllerScreen.class, ClientHost.screen());
        ClientHost.click("Lights");
        // "+" and then "+ PAR lights" create group 0 named "PAR lights" holding LIGHT, as the
        // server checks below; "⏻" is clicked after the tick.
        ClientHost.click("+");
        ClientHost.click("+ PAR lights");
        Launcher.tick(1);
        ClientHost.click("⏻");
        ClientHost.click("Audio");
        ClientHost.click("Hip-Hop");
        ClientHost.click("Presets");
        // Saving "Warm" and then "Cold" gives indices 0 and 1, and the one saved last is active,
        // so active() reads 1 until the music starts.
        for (String name : new String[] {"Warm", "Cold"}) {
            ClientHost.type("Preset name", name);
            ClientHost.click("Save look as new");
            Launcher.tick(1);
        }
        // One click steps "Music starts" from off to the first preset, so its label ends in "Warm"
        // and the broadcast later fires index 0.
        ClientHost.click("Music starts");
        Launcher.tick(1);
        assertTrue(ClientHost.widget("Music starts").m_6035_().getString().endsWith("Warm"));
        ClientHost.click("Translators");
        ClientHost.click("Beat pulse");
        // "Beat pulse" opens the BeatScreen on top of the controller's screen; the first close
        // goes back to LightControllerScreen, so two closes are needed.
        assertInstanceOf(BeatScreen.class, ClientHost.screen());
        ClientHost.close();
        assertInstanceOf(LightControllerScreen.class, ClientHost.screen());
        ClientHost.close();

        LightControllerBlockEntity server = (LightControllerBlockEntity) Host.level().m_7702_(LIGHT_CONTROLLER);
        assertEquals(0, server.groups().groupOf(LIGHT.m_121878_()));
        assertEquals("PAR lights", server.groups().names()[0]);
        // The light's enabled state is read from the client level, the copy that shows the "⏻"
        // click after syncing.
        assertFalse(((PartyLightBlockEntity) Host.clientLevel().m_7702_(LIGHT)).isEnabled());
        assertEquals(LightAnalysis.Style.HIPHOP, server.analysis().style);
        assertEquals(1, server.presets().active());

        // "party" is the channel wire() tuned the controller to, so the light state goes live once
        // music plays there.
        startBroadcast("party");
        waitFor(() -> LightStateCache.get(LIGHT_CONTROLLER.m_121878_()) != null
                && LightStateCache.get(LIGHT_CONTROLLER.m_121878_()).live(), "the light state to go live");
        // Going live moves active from 1 ("Cold") to 0 ("Warm"), the preset the music-starts
        // trigger points at.
        assertEquals(0, server.presets().active(), "the music-starts preset fired");
        // The screen is opened again so its text is rebuilt from the live state.
        use(LIGHT_CONTROLLER);
        String text = text();
        assertTrue(text.contains(" BPM") && !text.contains("no music"), text);
    }

    @Test
    void presetTriggersFollowTheirPresetsThroughEdits() {
        wire();
        use(LIGHT_CONTROLLER);
        ClientHost.click("Presets");
        // The three presets take indices 0, 1 and 2.
        for (String name : new String[] {"A", "B", "C"}) {
            ClientHost.type("Preset name", name);
            ClientHost.click("Save look as new");
            Launcher.tick(1);
        }
        // From off (-1), three clicks step On drop to 0, 1 and then 2, and two clicks step Music
        // stops to 1, which matches the asserts.
        cycle("On drop", 3);
        cycle("Music stops", 2);
        LightPresets presets = ((LightControllerBlockEntity) Host.level().m_7702_(LIGHT_CONTROLLER)).presets();
        assertEquals(2, presets.onDrop);
        assertEquals(1, presets.onStop);

        // Firing a preset selects it for Rename and Update (which overwrites it in place).
        ClientHost.click("A");
        rename("Rename", "Intro");
        ClientHost.click("C");
        // Clicking "C" fires it and makes it active (2); Update then overwrites it in place with
        // the name "Finale", so the list keeps three entries.
        rename("Update", "Finale");
        assertEquals(List.of("Intro", "B", "Finale"), presets.list().stream().map(p -> p.name).toList());
        assertEquals(2, presets.active());

        // Deleting a preset shifts the triggers after it down and clears those that pointed at it.
        ClientHost.click("Intro");
        ClientHost.click("✕");
        Launcher.tick(1);
        assertEquals(1, presets.onDrop);
        assertEquals(0, presets.onStop);
        assertEquals(-1, presets.active());
        // "B" is now index 0: deleting it moves onDrop from 1 to 0 ("Finale") and clears onStop,
        // which pointed at it, to -1.
        ClientHost.click("B");
        ClientHost.click("✕");
        Launcher.tick(1);
        assertEquals(0, presets.onDrop);
        assertEquals(-1, presets.onStop);
        assertTrue(ClientHost.widget("On drop").m_6035_().getString().endsWith("Finale"));
        assertTrue(ClientHost.widget("Music stops").m_6035_().getString().endsWith("off"));

        // Triggers out of range from a client are switched off or clamped.
        CompoundTag bad = new CompoundTag();
        bad.m_128405_("Drop", 5);
        bad.m_128405_("Start", 0);
        bad.m_128405_("Every", 24);
        bad.m_128405_("Switch", 7);
        // After the deletions only one preset is left, so Drop 5 is switched off to -1 while Start
        // 0 is kept; Every 24 ends up as 0 and Switch 7 as SWITCH_BAR.
        Net.CHANNEL.sendToServer(new LightControllerC2S(LIGHT_CONTROLLER, LightControllerC2S.Action.TRIGGERS, 0, 0, "", bad));
        Launcher.tick(1);
        assertEquals(-1, presets.onDrop);
        assertEquals(0, presets.onStart);
        assertEquals(0, presets.everyBeats);
        assertEquals(LightPresets.SWITCH_BAR, presets.switchMode);
    }

    /** A controller on "party" with its Light Controller, a PAR light and a translator. */
    private void wire() {
        place(ModRegistry.CONTROLLER_ITEM, CONTROLLER);
        place(ModRegistry.LIGHT_CONTROLLER_ITEM, LIGHT_CONTROLLER);
        place(ModRegistry.PAR_LIGHT_ITEM, LIGHT);
        place(ModRegistry.BEAT_DETECTOR_ITEM, TRANSLATOR);
        // The channel is tuned last, after all four devices are placed.
        tune(CONTROLLER, "party");
    }

    /** Names the selected preset through the Rename or Update button. */
    private static void rename(String button, String name) {
        // The edit box is cleared first so that the typed name replaces the text the box still
        // holds.
        ClientHost.clear(ClientHost.editBox("Preset name"));
        ClientHost.type("Preset name", name);
        ClientHost.click(button);
        Launcher.tick(1);
    }

    /** Clicks a trigger button, waiting for each answer (the next click steps from it). */
    private static void cycle(String trigger, int clicks) {
        for (int i = 0; i < clicks; i++) {
            ClientHost.click(trigger);
            Launcher.tick(1);
        }
    }
}
