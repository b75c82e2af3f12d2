/*
 * Tests the light remote working from far away. A controller tuned to "Party" with a Light
 * Controller beside it, two PAR lights and a fog machine stand on one strip of floor, and a
 * sneaking right-click with the remote picks the network's PAR lights. Using the remote about 40
 * blocks away opens an editor for that pick; its changes reach both the server and client levels,
 * while the fog machine, which is not picked, keeps its mode. A later pick of only the fog machine
 * opens the fog editor instead. Highlight marks on the targets stay only while an editor is open.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.client.FogMachineScreen;
import de.zennolor.voicespeakers.client.Highlight;
import de.zennolor.voicespeakers.client.PartyLightScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 10: the light remote picks the lights of a network and edits them (or fog machines) from afar. */
class LightRemoteTest extends GameTest {

    /**
     * The devices stand in a row on z = 2, from the controller at x = -2 to the fog machine at x =
     * 2, with the Light Controller placed from CONTROLLER toward the east.
     */
    private static final BlockPos CONTROLLER = new BlockPos(-2, 0, 2);
    private static final BlockPos PAR_A = new BlockPos(0, 0, 2);
    private static final BlockPos PAR_B = new BlockPos(1, 0, 2);
    private static final BlockPos FOG = new BlockPos(2, 0, 2);

    @Test
    void remotePicksANetworksLightsAndEditsThemOrItsFogMachineFromAfar() {
        // A single row at y = -1 from x = -3 to 3 lies under every device spot on z = 2.
        for (int x = -3; x <= 3; x++) Host.level().m_7731_(new BlockPos(x, -1, 2), Blocks.f_50069_.m_49966_(), 3);
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER);
        place(ModRegistry.LIGHT_CONTROLLER_ITEM.get(), CONTROLLER.m_121945_(Direction.EAST));
        place(ModRegistry.PAR_LIGHT_ITEM.get(), PAR_A);
        place(ModRegistry.PAR_LIGHT_ITEM.get(), PAR_B);
        place(ModRegistry.FOG_MACHINE_ITEM.get(), FOG);
        Host.rightClickBlock(player, CONTROLLER, Direction.UP);
        ClientHost.tick();
        // Closing the screen sends the typed channel, and two launcher ticks let it take effect
        // before the remote is used.
        ClientHost.type("Channel", "Party");
        ClientHost.close();
        Launcher.tick(2);

        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.LIGHT_REMOTE.get()));
        Host.setShift(player, true);
        Host.rightClickBlock(player, PAR_A, Direction.UP);
        Host.setShift(player, false);
        // Clicking PAR_A alone picks both PAR lights of its network but not the fog machine, as
        // the message shows.
        assertEquals("+2 PAR lights (2 picked)", lastMessage());

        // At (40.5, 0, 0.5) the player is about 40 blocks from the lights, so the editor opens
        // through the held pick and not through nearness.
        Host.move(player, 40.5, 0, 0.5, 90, 0);
        Host.useItem(player, false);
        assertInstanceOf(PartyLightScreen.class, ClientHost.screen());
        assertEquals("2 lights", ClientHost.screen().m_96636_().getString());
        assertTrue(Highlight.isOn(PAR_A) && Highlight.isOn(PAR_B), "the editor marks its targets");
        // A single click moves both picked lights from BRIGHTNESS to FADE; FOG is not in the pick
        // and stays at BRIGHTNESS on both levels.
        ClientHost.click("Mode: Brightness");
        ClientHost.close();
        Launcher.tick(1);
        assertFalse(Highlight.isOn(PAR_A), "the marks go with the editor");
        for (Level level : List.of(Host.level(), Host.clientLevel())) {
            assertEquals(PartyLightBlockEntity.Mode.FADE, light(level, PAR_A).getMode());
            assertEquals(PartyLightBlockEntity.Mode.FADE, light(level, PAR_B).getMode());
            assertEquals(PartyLightBlockEntity.Mode.BRIGHTNESS, light(level, FOG).getMode());
        }

        // The remote is used with true, and then the player walks back to the origin and
        // right-clicks FOG, so the next editor opens for FOG alone.
        Host.useItem(player, true);
        Host.move(player, 0.5, 0, 0.5, 0, 0);
        Host.rightClickBlock(player, FOG, Direction.UP);
        Host.move(player, 40.5, 0, 0.5, 90, 0);
        Host.useItem(player, false);
        assertInstanceOf(FogMachineScreen.class, ClientHost.screen(), "a fog-only pick opens the fog editor");
        ClientHost.click("Machine on");
        ClientHost.close();
        Launcher.tick(1);
        // "Machine on" switches the fog machine off on both levels, while PAR_A, which is outside
        // this pick, stays enabled.
        assertFalse(light(Host.level(), FOG).isEnabled());
        assertFalse(light(Host.clientLevel(), FOG).isEnabled());
        assertTrue(light(Host.level(), PAR_A).isEnabled());
    }

    private void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Reads the most recent chat message sent to the player; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String lastMessage() {
        return player.messages.get(player.messages.size() - 1).text().getString();
    }

    /**
     * The fog machine has the same block entity class, so this cast also works for FOG.
     */
    private static PartyLightBlockEntity light(Level level, BlockPos pos) {
        return (PartyLightBlockEntity) level.m_7702_(pos);
    }
}
