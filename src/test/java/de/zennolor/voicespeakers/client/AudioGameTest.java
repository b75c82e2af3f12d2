package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.GameTest;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

/** Shared moves of the audio tests: a WAV sound card, placing blocks, the K menu and waiting on the audio threads. */
abstract class AudioGameTest extends GameTest {

    /** Writes a 48 kHz 16-bit stereo WAV of a 440 Hz tone (half a second, the device loops it) and makes it the input device. */
    static void useInput(Path dir) throws Exception {
        int frames = 24000;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
            pcm.putShort(s).putShort(s);
        }
        AudioFormat format = new AudioFormat(48000f, 16, 2, true, false);
        File wav = dir.resolve("input.wav").toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
                AudioFileFormat.Type.WAVE, wav);
        System.setProperty("voicespeakers.input", wav.getAbsolutePath());
    }

    void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /** Places a controller and sets its channel and password through its screen. */
    void controller(BlockPos pos, String channel, String password) {
        place(ModRegistry.CONTROLLER_ITEM.get(), pos);
        Host.rightClickBlock(player, pos, Direction.UP);
        Launcher.tick(1);
        ClientHost.type("Channel", channel);
        ClientHost.type("Password", password);
        ClientHost.close();
        Launcher.tick(2);
    }

    /** Opens the K menu, fills in channel and password and picks the output (labels toggle). */
    static void openInput(String channel, String password, String output) {
        if (ClientHost.screen() == null) {
            ClientHost.tap("key.voicespeakers.open_input");
            Launcher.tick(2);
        }
        ClientHost.clear(ClientHost.editBox("Channel"));
        ClientHost.type("Channel", channel);
        ClientHost.clear(ClientHost.editBox("Password"));
        ClientHost.type("Password", password);
        if (!ClientHost.widget("Output:").m_6035_().getString().equals(output)) ClientHost.click("Output:");
        if (ClientHost.widget("Mode:").m_6035_().getString().contains("Auto")) ClientHost.click("Mode:");
    }

    /** Ticks the game (with short pauses for the capture, server and playback threads) until the condition holds, at most 2 s. */
    static boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Launcher.tick(1);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Whether OpenAL has a device here (it needs ALSOFT_CONF with the wave backend when there is no sound card). */
    static boolean openAl() {
        return ALC10.alcGetCurrentContext() != 0L;
    }

    /** A positioned playback source is playing with samples queued. */
    static boolean sourcePlaying() {
        for (SpeakerPlayback.Source s : SpeakerPlayback.activeSources()) {
            if (AL10.alGetSourcei(s.id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING
                    && AL10.alGetSourcei(s.id, AL10.AL_BUFFERS_QUEUED) > 0) return true;
        }
        return false;
    }
}
