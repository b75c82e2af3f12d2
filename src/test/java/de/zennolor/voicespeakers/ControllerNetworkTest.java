/*
 * Tests of how a controller finds and sets up the devices joined to it through cables, cable
 * bridges and trusses that carry cable. Each test builds a row on the shared floor, drives the
 * controller's screen as the player, and checks the result on the server's block entities and on
 * the client's copies. The tests cover the network counts and channel reaching speakers and
 * translators, two controllers on one network, trusses without cable breaking the link and stale
 * block states being repaired by a walk, the password kept in saves but not sent to clients, and
 * group picking past the first four targets.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.block.BeatDetectorBlockEntity;
import de.zennolor.voicespeakers.block.CableBlock;
import de.zennolor.voicespeakers.block.ControllerBlockEntity;
import de.zennolor.voicespeakers.block.SpeakerBlockEntity;
import de.zennolor.voicespeakers.block.TrussBlock;
import de.zennolor.voicespeakers.client.ControllerScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.junit.jupiter.api.Test;

/** Job 4: cables, bridges and cabled trusses join a controller to its devices (ControllerNetwork). */
class ControllerNetworkTest extends CabledGameTest {

    @Test
    void cablesJoinTheControllerToItsDevicesAndItsScreenSetsThem() {
        // The row from x = 0 to 6 is controller, cable, truss, cable bridge, speaker, Light
        // Controller and translator, each touching the next, so the truss and bridge must carry
        // the network for the far devices to join.
        BlockPos controller = at(0), truss = at(2), speaker = at(4), translator = at(6);
        place(ModRegistry.CONTROLLER_ITEM, controller);
        place(ModRegistry.CABLE_ITEM, at(1));
        place(ModRegistry.TRUSS_ITEM, truss);
        // Right-clicks the truss with a cable so it carries the network.
        cableTruss(truss);
        place(ModRegistry.CABLE_BRIDGE_ITEM, at(3));
        place(ModRegistry.SPEAKER_ITEM, speaker);
        place(ModRegistry.LIGHT_CONTROLLER_ITEM, at(5));
        place(ModRegistry.BEAT_DETECTOR_ITEM, translator);

        use(controller);
        assertInstanceOf(ControllerScreen.class, ClientHost.screen());
        ClientHost.type("Channel", "Party");
        ClientHost.type("Password", "pw");
        Launcher.tick(10);
        ClientHost.type("Group name", "Front");
        ClientHost.click("+ New");
        Launcher.tick(1);

        String text = text();
        assertTrue(text.contains("Channel: Party"), text);
        // The Light Controller at x = 5 is not counted among the lights.
        assertTrue(text.contains("1 speakers · 1 translators · 0 lights"), text);
        assertTrue(text.contains("Front · 0 speakers"), text);
        ControllerBlockEntity server = (ControllerBlockEntity) Host.level().m_7702_(controller);
        assertEquals("pw", server.getPassword());
        assertArrayEquals(new String[] {"Front"}, server.speakerGroups().names());
        // The client's copy only learns that a password exists, not what it is.
        assertTrue(((ControllerBlockEntity) Host.clientLevel().m_7702_(controller)).hasPassword());
        // The channel typed into the screen has reached the client's copies of the speaker and the
        // translator.
        assertEquals("Party", ((SpeakerBlockEntity) Host.clientLevel().m_7702_(speaker)).getNetworkChannel());
        assertEquals("Party", ((BeatDetectorBlockEntity) Host.clientLevel().m_7702_(translator)).getNetworkChannel());
        // The cabled truss draws an arm down to the cable plate beside it.
        assertEquals(1, trussQuads(truss, true) - trussQuads(truss, false));
    }

    @Test
    void aRivalControllerOnTheNetworkIsFlaggedAndLosesIt() {
        // The rival at x = 3 touches the speaker at x = 2, so both controllers reach the same
        // network.
        BlockPos first = at(0), speaker = at(2), rival = at(3);
        place(ModRegistry.CONTROLLER_ITEM, first);
        place(ModRegistry.CABLE_ITEM, at(1));
        place(ModRegistry.SPEAKER_ITEM, speaker);
        tune(first, "party");
        place(ModRegistry.CONTROLLER_ITEM, rival);
        tune(rival, "rival");

        use(rival);
        assertTrue(text().contains("Another Controller runs this network"));
        ClientHost.close();
        use(first);
        assertTrue(text().contains("Channel: party"), "the winner's screen shows its channel");
        ClientHost.close();
        assertEquals("party", ((SpeakerBlockEntity) Host.clientLevel().m_7702_(speaker)).getNetworkChannel());
        ControllerBlockEntity owner = (ControllerBlockEntity) Host.level().m_7702_(first);
        // The first controller keeps the network and its one speaker but is flagged; the rival is
        // marked as the loser.
        assertTrue(owner.isConflict());
        assertEquals(1, owner.getSpeakers().size());
        assertTrue(((ControllerBlockEntity) Host.level().m_7702_(rival)).isConflictLoser());

        // Removing the rival clears the conflict flag after one tick.
        Host.level().destroyBlock(rival, false, 512);
        Launcher.tick(1);
        assertFalse(owner.isConflict());
    }

    @Test
    void onlyCabledTrussesCarryAndTheWalkRepairsStaleStates() {
        // The truss at x = 2 sits between the cable and the speaker but has no cable yet, so the
        // speaker's channel stays empty until it is cabled.
        BlockPos cable = at(1), truss = at(2), speaker = at(3);
        place(ModRegistry.CONTROLLER_ITEM, at(0));
        place(ModRegistry.CABLE_ITEM, cable);
        place(ModRegistry.TRUSS_ITEM, truss);
        place(ModRegistry.SPEAKER_ITEM, speaker);
        tune(at(0), "party");
        SpeakerBlockEntity clientSpeaker = (SpeakerBlockEntity) Host.clientLevel().m_7702_(speaker);
        assertEquals("", clientSpeaker.getNetworkChannel());
        cableTruss(truss);
        Launcher.tick(1);
        assertEquals("party", clientSpeaker.getNetworkChannel());

        // States left stale without shape updates (as an old world may hold them).
        BlockState goodCable = Host.level().m_8055_(cable), goodTruss = Host.level().m_8055_(truss);
        Host.level().m_7731_(cable, goodCable.m_61124_(CableBlock.CONN.get(Direction.EAST), false), 2 | 16);
        Host.level().m_7731_(truss, goodTruss.m_61124_(TrussBlock.LINK.get(Direction.WEST), TrussBlock.Link.NONE), 2 | 16);
        // Placing a bridge starts a new walk, which puts back the cable's east connection and the
        // truss's west link, and the fixed truss reaches the client too.
        place(ModRegistry.CABLE_BRIDGE_ITEM, at(4));
        Launcher.tick(1);
        assertEquals(goodCable, Host.level().m_8055_(cable));
        assertEquals(goodTruss, Host.level().m_8055_(truss));
        assertEquals(goodTruss, Host.clientLevel().m_8055_(truss));
    }

    @Test
    void theSavedControllerKeepsItsPasswordButClientsOnlyLearnThatThereIsOne() {
        BlockPos controller = at(0), speaker = at(1);
        place(ModRegistry.CONTROLLER_ITEM, controller);
        place(ModRegistry.SPEAKER_ITEM, speaker);
        use(controller);
        ClientHost.type("Channel", "party");
        ClientHost.type("Password", "pw");
        // These two clicks leave the speaker in group 0, as the loaded copy checks below.
        ClientHost.click("+");
        ClientHost.click("+ Front");
        ClientHost.close();
        Launcher.tick(1);

        ControllerBlockEntity server = (ControllerBlockEntity) Host.level().m_7702_(controller);
        CompoundTag saved = server.m_187482_();
        ControllerBlockEntity loaded = new ControllerBlockEntity(controller, server.m_58900_());
        loaded.m_142466_(saved);
        // Saving the loaded copy gives back the same tag, password included.
        assertEquals(saved, loaded.m_187482_());
        assertEquals("pw", loaded.getPassword());
        assertEquals(0, loaded.speakerGroups().groupOf(speaker.m_121878_()));
        // The loaded copy still lets the placing player edit it.
        assertTrue(loaded.canEdit(player));

        // The update tag sent to clients has no Password key, so the client's copy holds an empty
        // password while hasPassword stays true.
        CompoundTag update = server.m_5995_();
        assertFalse(update.m_128441_("Password"));
        ControllerBlockEntity client = (ControllerBlockEntity) Host.clientLevel().m_7702_(controller);
        assertEquals("", client.getPassword());
        assertTrue(client.hasPassword());
        assertEquals("party", client.getChannel());
    }

    @Test
    void pickedSpeakersCanBeAddedToAGroupPastTheFirstFourTargets() {
        BlockPos controller = at(0), speaker = at(1);
        place(ModRegistry.CONTROLLER_ITEM, controller);
        place(ModRegistry.SPEAKER_ITEM, speaker);
        use(controller);
        // Five groups G1 to G5 are created, one more than the first four targets offered.
        for (int g = 1; g <= 5; g++) {
            ClientHost.type("Group name", "G" + g);
            ClientHost.click("+ New");
            Launcher.tick(1);
        }
        ClientHost.click("Ungrouped");
        ClientHost.click("+");
        // Pages past the first four targets so G5 can be picked; the speaker lands in group 4,
        // counting from zero.
        ClientHost.click("»");
        ClientHost.click("G5");
        Launcher.tick(1);
        ControllerBlockEntity server = (ControllerBlockEntity) Host.level().m_7702_(controller);
        assertEquals(4, server.speakerGroups().groupOf(speaker.m_121878_()));
    }

    private void cableTruss(BlockPos truss) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(ModRegistry.CABLE_ITEM.get()));
        Host.rightClickBlock(player, truss, Direction.UP);
        assertTrue(Host.level().m_8055_(truss).m_61143_(TrussBlock.CABLE));
    }

    /** The quads the client's block model draws on the truss's top face. */
    private static int trussQuads(BlockPos truss, boolean cable) {
        // Forces the CABLE property to the given value so the same truss can be drawn with and
        // without cable.
        BlockState state = Host.clientLevel().m_8055_(truss).m_61124_(TrussBlock.CABLE, cable);
        BakedModel model = ClientHost.blockModel(state);
        ModelData data = model.getModelData(Host.clientLevel(), truss, state, ModelData.EMPTY);
        return model.getQuads(state, Direction.UP, RandomSource.m_216327_(), data, null).size();
    }
}
