/*
 * Takes one player session through the server's housekeeping in a fixed order. A server tick links
 * a newly placed speaker to its controller, a logout ends the player's broadcast and clears the
 * client's marks, the next login brings the marks back, and stopping the launcher empties the
 * controller lookup and the speaker registry. Each step starts from the state the step before it
 * left, so they run as a single test.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.audio.BroadcastManager;
import de.zennolor.voicespeakers.audio.ControllerNetwork;
import de.zennolor.voicespeakers.audio.SpeakerRegistry;
import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.client.Highlight;
import de.zennolor.voicespeakers.network.BroadcastControlC2S;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Job 16: the server's tick, login, logout and stop handlers. */
class HousekeepingTest extends GameTest {

    private static final BlockPos CONTROLLER = new BlockPos(0, 0, 3);
    private static final BlockPos SPEAKER = new BlockPos(1, 0, 3);

    @Test
    void tickResolvesLoginSendsHighlightsLogoutEndsBroadcastStopClears() {
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER);
        place(ModRegistry.SPEAKER_ITEM.get(), SPEAKER);
        // Placement by itself leaves the controller's speaker list empty; only the server tick
        // that follows changes it from [] to [SPEAKER].
        ControllerBlockEntity controller = (ControllerBlockEntity) Host.level().m_7702_(CONTROLLER);
        assertEquals(List.of(), controller.getSpeakers());
        Host.tickServer();
        assertEquals(List.of(SPEAKER), controller.getSpeakers());

        // The eye button's mark, stored by the server; then a broadcast.
        Highlight.toggle(SPEAKER);
        // Sent straight on the channel, the same way a client screen would send it, to start a
        // broadcast on "party"; one launcher tick delivers it.
        Net.CHANNEL.sendToServer(new BroadcastControlC2S(BroadcastControlC2S.Action.START, "party", "", 0));
        Launcher.tick(1);
        assertTrue(BroadcastManager.isBroadcasting(player.m_20148_()));

        ClientHost.loggingOut();
        Host.logout(player);
        // The logout alone ends the broadcast, and nothing stops it explicitly.
        assertFalse(BroadcastManager.isBroadcasting(player.m_20148_()));
        assertFalse(Highlight.isOn(SPEAKER));
        // The field takes the new player so that the broadcast check and stopGame refer to the
        // session that is now live.
        player = Host.join("Player");
        Launcher.tick(1);
        assertTrue(Highlight.isOn(SPEAKER));

        // The level is held in a local before Launcher.stop, so the lookup afterwards still has a
        // level to ask.
        ServerLevel level = Host.level();
        Launcher.stop(player);
        assertNull(ControllerNetwork.controllerOf(level, SPEAKER));
        assertEquals(0, SpeakerRegistry.count());
    }

    /**
     * Unlike the other tests' helpers, this one leaves the item in the hand.
     */
    private void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
    }
}
