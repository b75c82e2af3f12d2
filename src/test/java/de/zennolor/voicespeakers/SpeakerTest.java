/*
 * Runs a single speaker end to end. It is placed with an owner, edited through its screen, synced
 * to the client, saved, and muted by a powered block on top. The test also checks how saved tags
 * are read back: old tags without a range, and tags with out-of-range or unknown values, are both
 * repaired on load. A last test sends the settings message as a client would and checks the
 * clamping, the claiming of unowned speakers and the refusal of speakers owned by someone else.
 * The send and load helpers build each case, one in the running world and one on a fresh entity
 * outside it.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.audio.SpeakerRegistry;
import de.zennolor.voicespeakers.block.SpeakerBlock;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerMode;
import de.zennolor.voicespeakers.client.SpeakerScreen;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.network.SpeakerSettingsC2S;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;

import org.junit.jupiter.api.Test;

/** Job 2: placing, editing and muting a speaker; the rules of its saved data and settings message. */
class SpeakerTest extends GameTest {

    private static final BlockPos POS = new BlockPos(0, 0, 2);

    @Test
    void placedSpeakerIsEditedInItsScreenSyncedAndMutedByRedstone() {
        // Placing stores the placing player as owner, and the owner must also be present in the
        // client's copy.
        place(player, POS);
        assertEquals(Direction.NORTH, Host.level().m_8055_(POS).m_61143_(SpeakerBlock.FACING));
        assertEquals(player.m_20148_(), speaker(Host.level()).getOwner());
        assertEquals(player.m_20148_(), speaker(Host.clientLevel()).getOwner());

        // An empty hand makes the right-click use the block and open its screen rather than place
        // an item.
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        Host.rightClickBlock(player, POS, Direction.NORTH);
        assertInstanceOf(SpeakerScreen.class, ClientHost.screen());
        assertTrue(ClientHost.printScreen().contains("Your speaker"));
        // Volume 0.8 becomes 80 and a full range slider becomes the range cap of 128.
        ClientHost.setSlider("Volume", 0.8);
        ClientHost.setSlider("Range", 1.0);
        ClientHost.click("Front L");
        // The cut sliders at their middle give 100 and 4500, which fits a logarithmic scale:
        // sqrt(20 × 500) = 100, and sqrt(1000 × 20000) is about 4472, shown here as 4500.
        ClientHost.setSlider("Low Cut", 0.5);
        ClientHost.setSlider("High Cut", 0.5);
        ClientHost.close();
        Launcher.tick(1);

        for (Level level : List.of(Host.level(), Host.clientLevel())) {
            SpeakerBlockEntity be = speaker(level);
            assertEquals(List.of(80, 128, SpeakerMode.LEFT, 100, 4500),
                    List.of(be.getVolume(), be.getRange(), be.getMode(), be.getLowCut(), be.getHighCut()));
        }
        // The saved tag stores the volume under the key "Volume" as a whole number.
        assertEquals(80, speaker(Host.level()).m_187482_().m_128451_("Volume"));

        // Puts a powering block directly above the speaker, with flag 3 so that neighbours update
        // and clients are told.
        Host.level().m_7731_(POS.m_7494_(), Blocks.f_50330_.m_49966_(), 3);
        Launcher.tick(1);
        assertTrue(Host.clientLevel().m_8055_(POS).m_61143_(SpeakerBlock.POWERED));
        // Muting is kept in the server's SpeakerRegistry entry, apart from the POWERED block state
        // that the client sees.
        assertTrue(SpeakerRegistry.get(Host.level(), POS).muted);
        Host.rightClickBlock(player, POS, Direction.NORTH);
        assertTrue(ClientHost.printScreen().contains("Off - redstone signal"));
    }

    @Test
    void saveAndLoadKeepSettingsAndRepairOldOrBadTags() {
        place(player, POS);
        // Sends every field at once so that a full set of non-default values is saved.
        send(new long[] {POS.m_121878_()}, 70, 12, SpeakerMode.CENTER, 90, 9000);
        // The saved tag is read into a fresh entity, so the check covers the owner's id and name
        // as well as the settings.
        SpeakerBlockEntity loaded = load(speaker(Host.level()).m_187482_());
        assertEquals(List.of(70, 12, SpeakerMode.CENTER, 90, 9000, player.m_20148_(), "Player"),
                List.of(loaded.getVolume(), loaded.getRange(), loaded.getMode(), loaded.getLowCut(),
                        loaded.getHighCut(), loaded.getOwner(), loaded.getOwnerName()));

        // A tag from before the range setting: the range follows the volume; cuts follow the mode.
        CompoundTag old = new CompoundTag();
        old.m_128405_("Volume", 100);
        old.m_128359_("Mode", "sub");
        // With no Range key the range comes from the old volume (100 gives 64), and with no cut
        // keys the SUB defaults of 20 and 120 apply.
        SpeakerBlockEntity legacy = load(old);
        assertEquals(List.of(100, 64, SpeakerMode.SUB, 20, 120),
                List.of(legacy.getVolume(), legacy.getRange(), legacy.getMode(), legacy.getLowCut(), legacy.getHighCut()));
        assertNull(legacy.getOwner());

        CompoundTag bad = new CompoundTag();
        bad.m_128405_("Volume", 300);
        bad.m_128405_("Range", 0);
        bad.m_128359_("Mode", "nonsense");
        bad.m_128405_("LowCut", 1);
        bad.m_128405_("HighCut", 99999);
        SpeakerBlockEntity fixed = load(bad);
        // Each bad value is pulled to its nearest bound: 300 → 100, 0 → 1, 1 → 20 and 99999 →
        // 20000, and an unknown mode falls back to BOTH.
        assertEquals(List.of(100, 1, SpeakerMode.BOTH, 20, 20000),
                List.of(fixed.getVolume(), fixed.getRange(), fixed.getMode(), fixed.getLowCut(), fixed.getHighCut()));
        // An empty tag gives range 32, not a range derived from a volume, so it is not handled
        // like an old tag.
        assertEquals(32, load(new CompoundTag()).getRange());
    }

    @Test
    void settingsMessageClampsClaimsAndRefusesOtherOwnersSpeakers() {
        BlockPos mine = POS;
        BlockPos theirs = new BlockPos(2, 0, 2);
        BlockPos unowned = new BlockPos(-2, 0, 2);
        place(player, mine);
        ServerPlayer other = Host.join("Other", 2.5, 0, 0.5);
        place(other, theirs);
        // Set straight into the level, so this speaker never gets an owner.
        Host.level().m_7731_(unowned, ModRegistry.SPEAKER.get().m_49966_(), 3);

        send(new long[] {mine.m_121878_()}, 150, 500, SpeakerMode.RIGHT, 5, 30000);
        SpeakerBlockEntity own = speaker(Host.level());
        // Over-range input is clamped rather than refused: 150 → 100, 500 → 128, 5 → 20 and 30000
        // → 20000.
        assertEquals(List.of(100, 128, 20, 20000), List.of(own.getVolume(), own.getRange(), own.getLowCut(), own.getHighCut()));

        send(new long[] {theirs.m_121878_()}, 10, 10, SpeakerMode.SUB, 20, 1000);
        // The other player's speaker keeps its volume of 50, and the sender is told who owns it.
        assertEquals(50, ((SpeakerBlockEntity) Host.level().m_7702_(theirs)).getVolume());
        assertEquals("This speaker belongs to Other", lastMessage(player));

        // In a mixed batch the owned speaker is skipped and counted, while the unowned one is
        // claimed by the sender and edited.
        send(new long[] {theirs.m_121878_(), unowned.m_121878_()}, 10, 10, SpeakerMode.SUB, 20, 1000);
        assertEquals("1 speaker(s) skipped - they belong to other players", lastMessage(player));
        SpeakerBlockEntity claimed = (SpeakerBlockEntity) Host.level().m_7702_(unowned);
        assertEquals(player.m_20148_(), claimed.getOwner());
        assertEquals(10, claimed.getVolume());

        // At permission level 2 the edit goes through, but ownership stays with the other player.
        player.permissionLevel = 2;
        send(new long[] {theirs.m_121878_()}, 10, 10, SpeakerMode.SUB, 20, 1000);
        SpeakerBlockEntity edited = (SpeakerBlockEntity) Host.level().m_7702_(theirs);
        assertEquals(10, edited.getVolume());
        assertEquals(other.m_20148_(), edited.getOwner());
    }

    private static void place(ServerPlayer who, BlockPos pos) {
        Host.give(who, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.SPEAKER_ITEM.get()));
        Host.place(who, pos, Direction.UP);
    }

    private static SpeakerBlockEntity speaker(Level level) {
        return (SpeakerBlockEntity) level.m_7702_(POS);
    }

    /** What the client sends for these speakers (all fields), handled at the server's next tick. */
    private static void send(long[] positions, int volume, int range, SpeakerMode mode, int low, int high) {
        // CHANGED_ALL marks every field as changed, so all of them are applied; the tick lets the
        // server handle the message.
        Net.CHANNEL.sendToServer(new SpeakerSettingsC2S(positions, SpeakerSettingsC2S.CHANGED_ALL,
                volume, range, mode, low, high));
        Launcher.tick(1);
    }

    private static SpeakerBlockEntity load(CompoundTag tag) {
        // Builds the entity through the block's own factory at POS, outside any level, so loading
        // touches no world state.
        SpeakerBlockEntity be = (SpeakerBlockEntity) ((EntityBlock) ModRegistry.SPEAKER.get())
                .m_142194_(POS, ModRegistry.SPEAKER.get().m_49966_());
        be.m_142466_(tag);
        return be;
    }

    private static String lastMessage(Player who) {
        return who.messages.get(who.messages.size() - 1).text().getString();
    }
}
