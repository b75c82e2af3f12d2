/*
 * Sets up a Light Controller with two presets and a DJ remote paired to it. The remote's screen
 * edits its slots, hand and HUD options and saves them to a properties file in the config folder.
 * The test then presses the remote's keys through the client and checks two results: the HUD text,
 * and the effect flags the server syncs back into LightStateCache. The first test shows that
 * without a paired remote in hand the hotbar keys go to the game, and that tap-tempo and tempo-up
 * change the shown BPM. The second test checks that each held effect key is on only while it is
 * pressed.
 */
package de.zennolor.voicespeakers.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.GameTest;
import de.zennolor.voicespeakers.client.RemoteClient;
import de.zennolor.voicespeakers.client.RemoteScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/**
 * Job 12: the DJ remote pairs with a Light Controller, is set up in its screen (saved to its config
 * file) and, while held, its keys run the show on the server and the HUD shows it. In the audio
 * package to read the hold flags the server synced into LightStateCache.
 */
class DjRemoteTest extends GameTest {

    private static final BlockPos LC = new BlockPos(0, 0, 2);

    @Test
    void remotePairsIsSetUpAndItsKeysFirePresetsAndTapTheTempo() throws Exception {
        key(ClientHost.mapping("key.hotbar.2"));
        // The hotbar index counts from zero, so key.hotbar.2 selects index 1.
        assertEquals(1, player.m_150109_().selected, "with no remote in charge the game takes the hotbar key");
        pairedRemote();
        Host.useItem(player, false);
        assertInstanceOf(RemoteScreen.class, ClientHost.screen());
        // One tick lets the pairing details reach the screen before it is printed.
        Launcher.tick(1);
        assertTrue(ClientHost.printScreen().contains("Paired: Light Controller at 0, 0, 2"));
        // Widget 1 is slot 1's preset button, which starts on the first saved preset.
        assertEquals("Red", ClientHost.screen().m_6702_().get(1).m_6035_().getString(), "slot 1 fires preset 1");
        // Widget 5 is slot 3's preset button, clicked through its choices until it shows "Next
        // preset".
        clickUntil(5, "Next preset"); // slot 3's preset button
        clickUntil(label -> label.startsWith("Works in"), "Works in: main hand");
        clickUntil(label -> label.startsWith("HUD"), "HUD while held: on");
        ClientHost.click("Done");
        Properties saved = new Properties();
        // The file is read from the Forge config folder after Done, so Done is what writes it.
        try (Reader in = Files.newBufferedReader(FMLPaths.CONFIGDIR.get().resolve("voicespeakers-remote.properties"))) {
            saved.load(in);
        }
        assertEquals("-2", saved.getProperty("slot2"));
        assertEquals("0", saved.getProperty("hand"));

        key(ClientHost.mapping("key.hotbar.1"));
        assertTrue(hud().contains("▶ Red"), hud());
        key(ClientHost.mapping("key.hotbar.3"));
        // Each press of slot 3 moves to the next preset, here from Red to Blue.
        assertTrue(hud().contains("▶ Blue"), "slot 3 fires the next preset");
        assertTrue(hud().contains("1 Red  2 Blue  3 next"), hud());

        for (int i = 0; i < 3; i++) {
            // Tap tempo measures real time, so the taps are spaced by sleeping; 400 ms apart would
            // be 60000 / 400 = 150 BPM, but the test reads whatever number the HUD shows.
            if (i > 0) Thread.sleep(400);
            key(RemoteClient.TAP);
        }
        Matcher bpm = Pattern.compile("(\\d+) BPM \\(TAP\\)").matcher(hud());
        assertTrue(bpm.find(), hud());
        key(RemoteClient.TEMPO_UP);
        // One press of tempo-up adds exactly 1 to the tapped BPM and keeps the TAP label.
        assertTrue(hud().contains(Integer.parseInt(bpm.group(1)) + 1 + " BPM (TAP)"), hud());
    }

    @Test
    void heldKeysHoldTheirEffectOnTheServerUntilLetGo() {
        pairedRemote();
        long pos = LC.m_121878_();
        check(RemoteClient.BLACKOUT, s -> s.blackout && !s.strobe);
        check(RemoteClient.STROBE, s -> s.strobe && !s.blackout);
        check(RemoteClient.FOG, s -> s.fog && !s.burst);
        check(RemoteClient.BURST, s -> s.burst && !s.fog);
        check(RemoteClient.FLASH, s -> s.flash && !s.darkLatched);
        // Flash is the only key that leaves a trace after release: dark stays latched.
        assertTrue(LightStateCache.get(pos).darkLatched, "letting go of flash latches dark");
    }

    // A Light Controller with the presets "Red" and "Blue", and a DJ remote in hand paired with it.
    private void pairedRemote() {
        // A block under the controller gives it something to stand on before it is placed.
        Host.level().m_7731_(LC.m_121945_(Direction.DOWN), Blocks.f_50069_.m_49966_(), 3);
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.LIGHT_CONTROLLER_ITEM.get()));
        Host.place(player, LC, Direction.UP);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Host.rightClickBlock(player, LC, Direction.UP);
        // A client tick lets the controller screen open before its Presets tab is clicked.
        ClientHost.tick();
        ClientHost.click("Presets");
        for (String name : new String[] {"Red", "Blue"}) {
            ClientHost.type("Name", name);
            ClientHost.click("Save look as new");
            // A server tick after each save stores that preset before the next name is typed.
            Launcher.tick(1);
        }
        ClientHost.close();
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.DJ_REMOTE.get()));
        // Shift-clicking with the DJ remote pairs it with the controller instead of using the
        // block.
        Host.setShift(player, true);
        Host.rightClickBlock(player, LC, Direction.UP);
        Host.setShift(player, false);
        assertEquals("DJ Remote paired with this Light Controller",
                player.messages.get(player.messages.size() - 1).text().getString());
        Launcher.tick(1);
    }

    private static void key(KeyMapping key) {
        // Two ticks after the press and two after the release let the key reach the server and its
        // result come back before the next step.
        ClientHost.press(key);
        Launcher.tick(2);
        ClientHost.release(key);
        Launcher.tick(2);
    }

    // Holds the key: the server's state reaches the client with the effect on; let go, it is off.
    // The fields read are the synced ones, not the client's own prediction.
    private static void check(KeyMapping key, Predicate<LightStateCache.State> held) {
        ClientHost.press(key);
        Launcher.tick(2);
        // The same State object is checked again after the release, so the cache must update it in
        // place rather than replace it.
        LightStateCache.State state = LightStateCache.get(LC.m_121878_());
        assertTrue(held.test(state), key.m_90860_());
        ClientHost.release(key);
        Launcher.tick(2);
        assertFalse(state.strobe || state.flash || state.fog || state.burst, key.m_90860_());
        // After release, blackout stays on only if dark was latched.
        assertEquals(state.darkLatched, state.blackout, "only a latched dark stays dark");
    }

    private static String hud() {
        ClientHost.renderFrame();
        StringBuilder text = new StringBuilder();
        // Joins every text drawn on the last GUI frame, one per line.
        for (GuiGraphics.Text t : ClientHost.lastGui().texts) text.append(t.text()).append('\n');
        return text.toString();
    }

    private static void clickUntil(int index, String label) {
        // Clicks one pixel inside the widget's corner, at most five times, and stops as soon as
        // its label matches; the assertion fails if five clicks were not enough.
        for (int i = 0; i < 5 && !label(index).equals(label); i++) {
            AbstractWidget w = ClientHost.screen().m_6702_().get(index);
            ClientHost.clickAt(w.m_252754_() + 1, w.m_252907_() + 1);
        }
        assertEquals(label, label(index));
    }

    private static void clickUntil(Predicate<String> which, String label) {
        var widgets = ClientHost.screen().m_6702_();
        // Uses the first widget whose label passes the test; if none passes, it returns without
        // clicking or asserting.
        for (int i = 0; i < widgets.size(); i++) {
            if (which.test(label(i))) {
                clickUntil(i, label);
                return;
            }
        }
    }

    private static String label(int index) {
        return ClientHost.screen().m_6702_().get(index).m_6035_().getString();
    }
}
