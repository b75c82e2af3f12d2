package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.client.ClientBroadcast;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A stone floor with the player beside it, and the player's moves on cabled networks. */
abstract class CabledGameTest extends GameTest {

    @BeforeEach
    void layFloor() {
        for (int x = -1; x <= 8; x++) {
            for (int z = 0; z <= 4; z++) Host.level().m_7731_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
        }
        Host.move(player, 3.5, 0, 0.5, 0, 0);
    }

    @AfterEach
    void forgetInput() {
        System.clearProperty("voicespeakers.input");
    }

    /** The floor block at x along the row the tests build on. */
    static BlockPos at(int x) {
        return new BlockPos(x, 0, 2);
    }

    void place(RegistryObject<Item> item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item.get()));
        Host.place(player, pos, Direction.UP);
        assertFalse(Host.level().m_8055_(pos).m_60795_(), item.getId() + " placed at " + pos);
    }

    /** A tick later, right-clicks the block with an empty hand; a tick lets the server's answer open the screen. */
    void use(BlockPos pos) {
        Launcher.tick(1);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Host.rightClickBlock(player, pos, Direction.UP);
        Launcher.tick(1);
    }

    /** Sets the controller's channel in its screen. */
    void tune(BlockPos controller, String channel) {
        use(controller);
        ClientHost.type("Channel", channel);
        ClientHost.close();
        Launcher.tick(1);
    }

    /** The text the current screen draws. */
    static String text() {
        ClientHost.renderFrame();
        return ClientHost.lastGui().texts.stream().map(GuiGraphics.Text::text).collect(Collectors.joining("\n"));
    }

    /** K, the channel, Start: a loud 60 Hz input goes live once the capture sends. */
    void startBroadcast(String channel) throws IOException {
        Files.createDirectories(BASS.getParent());
        useInput(BASS, 60, 20000, 48000);
        ClientHost.tap("key.voicespeakers.open_input");
        Launcher.tick(1);
        ClientHost.clear(ClientHost.editBox("Channel"));
        ClientHost.type("Channel", channel);
        if (ClientHost.widget("Output").m_6035_().getString().contains("MP3")) ClientHost.click("Output");
        if (ClientHost.widget("Mode").m_6035_().getString().contains("Auto")) ClientHost.click("Mode");
        ClientHost.click("Start");
        waitFor(ClientBroadcast::isBroadcasting, "the broadcast to go live");
        ClientHost.close();
    }

    /** Ticks the game until the condition holds (at most 2 s, the capture runs in real time). */
    static void waitFor(BooleanSupplier condition, String what) {
        assertTrue(tickUntil(condition), "waited for " + what);
    }

    private static final Path BASS = Path.of(System.getProperty("voicespeakers.run", "run"), "bass-60hz.wav").toAbsolutePath();
}
