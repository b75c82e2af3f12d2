/*
 * Tests two rules shared by the message handlers in Net. A position list written to or read from a
 * buffer never holds more than Net.MAX_TARGETS entries. Net.inEditRange allows an edit near the
 * block, near a controller whose network reaches the block, or while holding a remote that picked
 * the block, but never outside the build height.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.Host;
import host.Launcher;

import java.util.Arrays;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The shared rules of the message handlers: position lists and who may edit a block from where. */
class NetTest extends GameTest {

    private static final BlockPos CONTROLLER = new BlockPos(0, 0, 4);
    private static final BlockPos NEAR = new BlockPos(1, 0, 4);

    @Test
    void positionListsAreCappedWhenWrittenAndWhenRead() {
        // 20000 positions go in, but only the first MAX_TARGETS are written, and reading them back
        // leaves no bytes unread.
        long[] many = LongStream.range(0, 20000).toArray();
        FriendlyByteBuf buf = new FriendlyByteBuf();
        Net.writePositions(buf, many);
        assertArrayEquals(Arrays.copyOf(many, Net.MAX_TARGETS), Net.readPositions(buf));
        assertEquals(0, buf.readableBytes());

        FriendlyByteBuf forged = new FriendlyByteBuf();
        // The forged buffer claims 1,000,000 entries but carries only MAX_TARGETS + 5 longs; the
        // reader stops at MAX_TARGETS and does not trust the count.
        forged.m_130130_(1_000_000);
        for (int i = 0; i < Net.MAX_TARGETS + 5; i++) forged.writeLong(i);
        assertEquals(Net.MAX_TARGETS, Net.readPositions(forged).length);
    }

    @Test
    void editRangeIsNearbyOrThroughANearControllerOrAHeldPick() {
        place(ModRegistry.SPEAKER_ITEM.get(), NEAR);
        assertTrue(Net.inEditRange(player, NEAR));

        // A line of speakers carries the controller's network 25 blocks out.
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER);
        BlockPos end = new BlockPos(25, 0, 4);
        // Speakers from x = 2 to 25 continue the line from the controller at x = 0 and NEAR at x =
        // 1, so the network reaches end 25 blocks away.
        for (int x = 2; x <= end.m_123341_(); x++) {
            Host.level().m_7731_(new BlockPos(x, 0, 4), ModRegistry.SPEAKER.get().m_49966_(), 3);
        }
        Launcher.tick(1);
        assertTrue(Net.inEditRange(player, end));
        // At x = -12.5 the player is 12.5 blocks from the controller and 37.5 from end, and edit
        // range to end is lost.
        Host.move(player, -12.5, 0, 0.5, 0, 0);
        assertFalse(Net.inEditRange(player, end));
        // Outside the build height nothing is editable, however near.
        Host.move(player, 0.5, 325, 0.5, 0, 0);
        assertFalse(Net.inEditRange(player, new BlockPos(0, 330, 2)));

        Host.move(player, 24.5, 0, 2.5, 0, 0);
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.SPEAKER_REMOTE.get()));
        // The right-click with the speaker remote on end gives the player a held pick of it.
        Host.rightClickBlock(player, end, Direction.UP);
        // At z = 120.5 the player is 116.5 blocks from end (z = 4) and still in range; at z =
        // 140.5, 136.5 blocks away, the player is not.
        Host.move(player, 24.5, 0, 120.5, 0, 0);
        assertTrue(Net.inEditRange(player, end));
        Host.move(player, 24.5, 0, 140.5, 0, 0);
        assertFalse(Net.inEditRange(player, end));
    }

    private void place(Item item, BlockPos pos) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, Direction.UP);
    }
}
