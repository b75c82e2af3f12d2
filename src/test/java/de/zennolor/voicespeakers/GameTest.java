package de.zennolor.voicespeakers;

import host.Host;
import host.Launcher;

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
}
