/*
 * Plays out the wrench on a laser party light. Opening the wrench screen renders a preview of the
 * light and its laser, and the tilt and pan sliders are snapped into angles. Closing the screen
 * sends the turn to the server, which stores it, sets the ROTATED state and syncs it to the
 * client, whose renderer then draws the turned body. A second test checks that a turn sent from
 * out of reach is ignored unless the light is picked on a remote the player holds. Frame contents
 * are checked by the names of render buffers.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.client.WrenchScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 11: the wrench turns a party light (a laser); the server saves the turn and the client shows it. */
class WrenchTest extends GameTest {

    private static final BlockPos LIGHT = new BlockPos(0, 0, 3);
    /**
     * Buffer names the renderer uses, which the tests look up in the drawn frame.
     */
    private static final String PAR_LENS = "voicespeakers_lens[voicespeakers:textures/block/par_lens_glow.png]";
    private static final String LASER = "voicespeakers_laser";

    @Test
    void wrenchTurnsALightSavedOnTheServerAndSynced() {
        placeLight();
        ClientHost.renderFrame();
        // Before any turn the body is left to the block model, so no solid buffer is drawn.
        assertFalse(BufferBuilder.FRAME.containsKey("solid"), "an unturned body is left to the block model");
        openWrench();
        ClientHost.renderFrame();
        assertTrue(BufferBuilder.FRAME.containsKey(PAR_LENS), "the preview draws the light");
        assertTrue(BufferBuilder.FRAME.containsKey(LASER), "and its laser, in the screen's frame");
        // On a -180° to 180° scale, 0.75 gives 90° tilt, and 0.26 gives -86.4° pan, which snaps to
        // the nearest 15° step, -90°.
        ClientHost.setSlider("X (tilt)", 0.75);
        ClientHost.setSlider("Y (pan)", 0.26);
        assertEquals("Y (pan): -90°", ClientHost.widget("Y (pan)").m_6035_().getString(), "snapped to 15°");
        ClientHost.close();
        Launcher.tick(1);

        PartyLightBlockEntity server = (PartyLightBlockEntity) Host.level().m_7702_(LIGHT);
        assertEquals(90f, server.getRotX());
        assertEquals(-90f, server.getRotY());
        assertEquals(0f, server.getRotZ());
        // The turn also sets the ROTATED block state on both sides, and that state is what lets
        // the renderer draw the body.
        assertTrue(Host.level().m_8055_(LIGHT).m_61143_(PartyLightBlock.ROTATED));
        assertTrue(Host.clientLevel().m_8055_(LIGHT).m_61143_(PartyLightBlock.ROTATED));
        PartyLightBlockEntity client = (PartyLightBlockEntity) Host.clientLevel().m_7702_(LIGHT);
        assertEquals(90f, client.getRotX());
        ClientHost.renderFrame();
        assertTrue(BufferBuilder.FRAME.containsKey("solid"), "the renderer draws the turned body");
        // The preview laser belongs only to the screen's frame, so it must be gone once the screen
        // has closed.
        assertFalse(BufferBuilder.FRAME.containsKey(LASER), "no preview laser is left for the world pass");
    }

    @Test
    void rotationFromAfarIsRefusedUnlessTheLightIsPickedOnAHeldRemote() {
        placeLight();
        openWrench();
        // At z 24.5 the player is 21 blocks from the light at z 3.5, with no controller or remote
        // to reach it.
        Host.move(player, 0.5, 0, 24.5, 0, 0);
        turnAndClose(0.75);
        PartyLightBlockEntity server = (PartyLightBlockEntity) Host.level().m_7702_(LIGHT);
        assertEquals(0f, server.getRotX(), "21 blocks away, with no controller and no remote");
        assertFalse(Host.level().m_8055_(LIGHT).m_61143_(PartyLightBlock.ROTATED));

        Host.move(player, 0.5, 0, 0.5, 0, 0);
        // Picks the light with the remote, then moves the remote to the off hand so that it is
        // still held while the wrench is in the main hand.
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.LIGHT_REMOTE.get()));
        Host.rightClickBlock(player, LIGHT, Direction.UP);
        Host.give(player, InteractionHand.OFF_HAND, player.m_21120_(InteractionHand.MAIN_HAND));
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.WRENCH.get()));
        openWrench();
        Host.move(player, 0.5, 0, 24.5, 0, 0);
        // 0.25 on the same scale is -90°, a value different from the refused turn.
        turnAndClose(0.25);
        assertEquals(-90f, server.getRotX(), "the picked light is in reach of the held remote");
    }

    private void placeLight() {
        // Gives the light a block to stand on before it is placed.
        Host.level().m_7731_(LIGHT.m_121945_(Direction.DOWN), Blocks.f_50069_.m_49966_(), 3);
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.LASER_ITEM.get()));
        Host.place(player, LIGHT, Direction.UP);
        // The wrench goes into the hand only after placing, because the laser item was needed for
        // the place.
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.WRENCH.get()));
    }

    private void openWrench() {
        Host.rightClickBlock(player, LIGHT, Direction.UP);
        assertInstanceOf(WrenchScreen.class, ClientHost.screen());
    }

    private void turnAndClose(double tilt) {
        ClientHost.setSlider("X (tilt)", tilt);
        ClientHost.close();
        Launcher.tick(1);
    }
}
