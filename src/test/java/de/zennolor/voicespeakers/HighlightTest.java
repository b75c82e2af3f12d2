/*
 * Drives highlight marks from the controller screen's eye button to the goggles' outlines and back
 * through a login. Both tests build the same controller and speaker rig with network(), and a mark
 * shows in Highlight on the client only after a launcher tick has passed. rejoin() checks that a
 * logout wipes the client's marks, so whatever reappears after the new login came from the server.
 * The second test puts marks on three positions and checks which of them survive that round trip,
 * and that a mark on a removed block expires after server ticks.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import de.zennolor.voicespeakers.client.Highlight;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Job 15: eye buttons mark devices, the server keeps the marks, goggles show them as outlines. */
class HighlightTest extends GameTest {

    /**
     * CONTROLLER and SPEAKER differ only in x, so the speaker sits beside the controller it joins;
     * every isOn check in this class looks at SPEAKER.
     */
    private static final BlockPos CONTROLLER = new BlockPos(0, 0, 3);
    private static final BlockPos SPEAKER = new BlockPos(1, 0, 3);

    @Test
    void eyeButtonMarksASpeakerTheServerKeepsItAndGogglesShowIt() {
        network();
        // The eye button lives on the controller's screen, so the right-click and a client tick
        // come before the click on "○".
        Host.rightClickBlock(player, CONTROLLER, Direction.UP);
        ClientHost.tick();
        ClientHost.click("○");
        // One launcher tick lets the toggle take effect before Highlight.isOn is asked; the button
        // is then found by its new label, "◉".
        Launcher.tick(1);
        assertTrue(Highlight.isOn(SPEAKER));
        assertEquals("◉", ClientHost.widget("◉").m_6035_().getString());
        ClientHost.close();

        ClientHost.renderFrame();
        // Before goggles are used the frame holds no "lines" buffer at all, so the check is for
        // null rather than for an empty list.
        assertNull(BufferBuilder.FRAME.get("lines"), "no outlines without goggles");
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.GOGGLES.get()));
        Host.useItem(player, false);
        ClientHost.renderFrame();
        // 24 vertices are 12 edges of two vertices each, which is exactly one box, for the single
        // marked speaker.
        assertEquals(24, BufferBuilder.FRAME.get("lines").size(), "one outline box of 12 lines");

        rejoin();
        assertTrue(Highlight.isOn(SPEAKER), "the server sends its marks on login");
    }

    @Test
    void serverKeepsOnlyNetworkMembersInReachAndDropsMarksOfRemovedBlocks() {
        network();
        // stone is the position network() fills under CONTROLLER, so it is a real block that does
        // not belong to the network.
        BlockPos stone = new BlockPos(0, -1, 3);
        BlockPos far = new BlockPos(200, 0, 0);
        // The player places the far speaker from beside it and then returns to (0.5, 0, 0.5),
        // about 199.5 blocks from far, which is past the 160-block reach.
        Host.move(player, 200.5, 0, 2.5, 0, 0);
        place(ModRegistry.SPEAKER_ITEM.get(), far);
        Host.move(player, 0.5, 0, 0.5, 0, 0);
        // Toggling directly skips the eye button, so the server alone decides which of the three
        // marks to keep.
        for (BlockPos pos : new BlockPos[] {SPEAKER, stone, far}) Highlight.toggle(pos);
        Launcher.tick(1);
        rejoin();
        assertTrue(Highlight.isOn(SPEAKER));
        assertFalse(Highlight.isOn(stone), "not a network member");
        assertFalse(Highlight.isOn(far), "more than 160 blocks from the player");

        // Replaces the speaker's block in the server level without any player action.
        Host.level().m_7731_(SPEAKER, Blocks.f_50016_.m_49966_(), 3);
        // A hundred server ticks give the mark on the removed block time to expire before the
        // launcher tick and the check.
        for (int i = 0; i < 100; i++) Host.tickServer();
        Launcher.tick(1);
        assertFalse(Highlight.isOn(SPEAKER), "a removed block's mark expires");
    }

    /**
     * Places the blocks under both device spots first, then the two devices, and ticks once so the
     * speaker is linked before its eye button is used.
     */
    private void network() {
        Host.level().m_7731_(new BlockPos(0, -1, 3), Blocks.f_50069_.m_49966_(), 3);
        Host.level().m_7731_(new BlockPos(1, -1, 3), Blocks.f_50069_.m_49966_(), 3);
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER);
        place(ModRegistry.SPEAKER_ITEM.get(), SPEAKER);
        Launcher.tick(1);
    }

    /**
     * Empties the hand afterwards, so later right-clicks on the controller are made with nothing
     * held.
     */
    private void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * The client logs out before the server player; between the two steps the client's marks must
     * already be gone, and the field takes the new ServerPlayer so that later steps and stopGame
     * use it.
     */
    private void rejoin() {
        ClientHost.loggingOut();
        Host.logout(player);
        assertFalse(Highlight.isOn(SPEAKER));
        player = Host.join("Player");
        Launcher.tick(1);
    }
}
