/*
 * Drives a full game through the remote's flow: a speaker is picked and unpicked, and a
 * shift-click adds a whole group. The picks then show as outlines in a rendered frame, and one
 * editor opened from far away changes every pick on server and client. The test ends by checking
 * that clearing the selection stops the editor from opening. The steps run in order on one shared
 * world, so each assertion depends on the state the previous steps left.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.client.SpeakerScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 3: picking speakers with the remote and editing them all at once. */
class SpeakerRemoteTest extends GameTest {

    private static final BlockPos CONTROLLER = new BlockPos(0, 0, 4);
    /**
     * S1 and S2 sit on either side of the controller, while LONE stands apart from it.
     */
    private static final BlockPos S1 = new BlockPos(1, 0, 4);
    private static final BlockPos S2 = new BlockPos(-1, 0, 4);
    private static final BlockPos LONE = new BlockPos(3, 0, 1);

    @Test
    void remotePicksSpeakersAndOneEditorChangesThemAllFromAfar() {
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER);
        for (BlockPos pos : List.of(S1, S2, LONE)) place(ModRegistry.SPEAKER_ITEM.get(), pos);
        Launcher.tick(1);
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.SPEAKER_REMOTE.get()));

        // The first click picks LONE, the second unpicks it and the third picks it again, so one
        // speaker is picked before the shift-click.
        Host.rightClickBlock(player, LONE, Direction.UP);
        assertTrue(lastMessage(player).startsWith("Added (1 picked)"));
        Host.rightClickBlock(player, LONE, Direction.UP);
        assertEquals("Removed (0 picked)", lastMessage(player));
        Host.rightClickBlock(player, LONE, Direction.UP);
        Host.setShift(player, true);
        Host.rightClickBlock(player, S1, Direction.UP);
        Host.setShift(player, false);
        // The shift-click on S1 adds two speakers at once, taking the count from 1 to 3.
        assertEquals("+2 Front (3 picked)", lastMessage(player));

        // The picks show orange outlines: one box of 12 lines each.
        ClientHost.renderFrame();
        List<float[]> lines = BufferBuilder.FRAME.get("lines");
        // Each list entry is one vertex: 3 picks × 12 lines × 2 ends = 72.
        assertEquals(3 * 24, lines.size());
        // Every vertex must have its values at indexes 3, 4 and 5 in strictly falling order, as
        // red above green above blue does for orange.
        assertTrue(lines.stream().allMatch(v -> v[3] > v[4] && v[4] > v[5]));

        // 60 blocks away: too far to edit directly, but the held remote reaches its picks.
        Host.move(player, 60.5, 0, 0.5, 90, 0);
        Host.useItem(player, false);
        assertInstanceOf(SpeakerScreen.class, ClientHost.screen());
        assertTrue(ClientHost.printScreen().contains("Only what you change applies to all 3"));
        // Only the volume is touched, so each speaker keeps its own range of 32 while the volume
        // becomes 20 on all three.
        ClientHost.setSlider("Volume", 0.2);
        ClientHost.close();
        Launcher.tick(1);
        // Both the server and the client copies are checked, so the change must reach the server
        // and be synced back.
        for (Level level : List.of(Host.level(), Host.clientLevel())) {
            for (BlockPos pos : List.of(S1, S2, LONE)) {
                SpeakerBlockEntity be = (SpeakerBlockEntity) level.m_7702_(pos);
                assertEquals(List.of(20, 32), List.of(be.getVolume(), be.getRange()));
            }
        }

        Host.useItem(player, true);
        assertEquals("Selection cleared", lastMessage(player));
        Host.useItem(player, false);
        assertNull(ClientHost.screen());
        // The refusal is read from the client's own player, not the server one.
        assertEquals("Pick speakers first: right-click them with the remote", lastMessage(Minecraft.m_91087_().f_91074_));
    }

    private void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
    }

    private static String lastMessage(Player who) {
        // Throws if the player has no messages yet, because the index becomes -1.
        return who.messages.get(who.messages.size() - 1).text().getString();
    }
}
