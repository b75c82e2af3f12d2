/*
 * Opens the settings screen from the K menu, selects the WAV device and sets gain, mode, trigger,
 * quality and effort through the widgets. It waits until both meters show the expected level, then
 * reads back the properties file written when Back is clicked. The AfterEach restores the defaults
 * through ClientBroadcast's static setters, because those settings outlive a single test.
 */
package de.zennolor.voicespeakers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ClientHost;
import host.Launcher;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: the input settings behind the K menu, their meters and their file. */
class InputSettingsTest extends AudioGameTest {

    @Test
    void settingsScreenSetsTheInputShowsItsLevelAndSavesTheFile(@TempDir Path dir) throws Exception {
        useInput(dir);
        Path file = FMLPaths.CONFIGDIR.get().resolve("voicespeakers-client.properties");
        // The file is deleted first, so the file read at the end can only be the one this screen
        // wrote.
        Files.deleteIfExists(file);
        ClientHost.tap("key.voicespeakers.open_input");
        Launcher.tick(1);
        ClientHost.click("Input Settings...");
        assertInstanceOf(InputSettingsScreen.class, ClientHost.screen());

        // The loop steps the device selector at most four times until the WAV Input button shows.
        for (int i = 0; i < 4 && !ClientHost.printScreen().contains("Button \"WAV Input\""); i++) ClientHost.click(">");
        // Auto Volume is switched off, so its gain changes cannot move the meter reading.
        if (ClientHost.widget("Auto Volume:").m_6035_().getString().endsWith("On")) ClientHost.click("Auto Volume:");
        // Slider 0.75 is saved as gain 1.5 and shown as 150 %; 0.5 on the trigger becomes -30 dB
        // and 0.5 on the effort becomes 5.
        ClientHost.setSlider("Input Gain", 0.75);
        ClientHost.click("Mode: Manual");
        ClientHost.setSlider("Trigger", 0.5);
        while (!ClientHost.widget("Quality:").m_6035_().getString().startsWith("Quality: Max")) ClientHost.click("Quality:");
        ClientHost.setSlider("Encoder Effort", 0.5);

        // The WAV tone (peak 8000) at 150 % gain reads -9 dB on both meters.
        assertTrue(tickUntil(() -> ClientHost.printScreen().split("\\) -9 dB").length == 3), ClientHost.printScreen());
        String screen = ClientHost.printScreen();
        assertTrue(screen.contains("Stereo (7.1 simulated) - 48 kHz"), screen);
        assertTrue(screen.contains("Slider \"Input Gain: 150%\"") && screen.contains("Slider \"Trigger: -30 dB\"")
                && screen.contains("Quality: Max (160k/ch)") && screen.contains("Encoder Effort: 5 (balanced)"), screen);

        ClientHost.click("Back");
        assertInstanceOf(InputScreen.class, ClientHost.screen());
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            saved.load(in);
        }
        assertEquals("WAV Input", saved.getProperty("device"));
        assertEquals("1.5", saved.getProperty("gain"));
        // auto is true because of the earlier click on the Mode: Manual button.
        assertEquals("true", saved.getProperty("auto"));
        assertEquals("false", saved.getProperty("auto_volume"));
        assertEquals("max", saved.getProperty("quality"));
        assertEquals("5", saved.getProperty("encoder_effort"));
        assertEquals("-30.0", saved.getProperty("threshold_db"));
    }

    /** Back to the defaults, so the settings kept in memory do not reach the other tests. */
    @AfterEach
    void defaults() {
        ClientBroadcast.setAutoMode(false);
        ClientBroadcast.setDevice(AudioCapture.DEFAULT_DEVICE);
        ClientBroadcast.setGain(1f);
        ClientBroadcast.setAutoVolume(true);
        ClientBroadcast.setQuality(AudioCapture.Quality.HIGH);
        ClientBroadcast.setComplexity(10);
        ClientBroadcast.setThresholdDb(-40f);
        // Saving here also rewrites the properties file with the defaults.
        ClientBroadcast.saveSettings();
    }
}
