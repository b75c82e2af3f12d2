package de.zennolor.voicespeakers.client;

import de.zennolor.voicespeakers.GameTest;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

/** Shared moves of the audio tests: a WAV sound card, placing blocks, the K menu and waiting on the audio threads. */
abstract class AudioGameTest extends GameTest {

    /** A 440 Hz tone (half a second, the device loops it) as the input device. */
    static void useInput(Path dir) throws Exception {
        useInput(dir.resolve("input.wav"), 440, 8000, 24000);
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

    /** Whether OpenAL has a device here (it needs ALSOFT_CONF with the wave backend when there is no sound card). */
    static boolean openAl() {
        return ALC10.alcGetCurrentContext() != 0L;
    }

    /** Left and right loudness (RMS) of the last 0.1 s in OpenAL's wave output (alsoft.conf: 48 kHz float stereo, 68-byte header). */
    static double[] heard() {
        try (RandomAccessFile wav = new RandomAccessFile("target/run/out.wav", "r")) {
            ByteBuffer tail = ByteBuffer.allocate(4800 * 8).order(ByteOrder.LITTLE_ENDIAN);
            wav.getChannel().read(tail, 68 + Math.max(0, (wav.length() - 68) / 8 - 4800) * 8);
            double[] rms = new double[2];
            for (int i = 0; i < 4800 * 2; i++) rms[i % 2] += Math.pow(tail.getFloat(i * 4), 2) / 4800;
            return new double[] {Math.sqrt(rms[0]), Math.sqrt(rms[1])};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
