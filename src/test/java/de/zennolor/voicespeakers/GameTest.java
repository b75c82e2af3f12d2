package de.zennolor.voicespeakers;

import host.Host;
import host.Launcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Each test starts the mod on the stand-in host and joins one player, as the README's start does. */
public abstract class GameTest {

    protected ServerPlayer player;

    @BeforeEach
    void startGame() {
        player = Launcher.start("Player");
    }

    @AfterEach
    void stopGame() {
        if (Host.server() != null) Launcher.stop(player);
    }

    /** Writes a 48 kHz 16-bit stereo WAV of a sine tone and makes it the sound card's input. */
    protected static void useInput(Path file, double hz, int amplitude, int frames) throws IOException {
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / 48000.0));
            pcm.putShort(s).putShort(s);
        }
        AudioFormat format = new AudioFormat(48000f, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames),
                AudioFileFormat.Type.WAVE, file.toFile());
        System.setProperty("voicespeakers.input", file.toAbsolutePath().toString());
    }

    /** Ticks the game, with short pauses for the capture, server and playback threads, until the condition holds (at most 2 s). */
    protected static boolean tickUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            Launcher.tick(1);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
