/*
 * Covers the party light blocks from placement to rendering. That means block states for facing,
 * cable plugs and joined LED panels, the light and fog editors, redstone spreading across a group
 * of touching lights, the render types a frame draws, fog particles and haze, and the block
 * entity's saved tag. Two tests use drivenRig(), where a controller on channel "Party" with a
 * Light Controller beside it drives one PAR light, to show that a driven light ignores redstone
 * until its controller's channel is cleared. Most checks read the client level after launcher
 * ticks, so they see what the server has synced.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;

import de.zennolor.voicespeakers.block.LedPanelBlock;
import de.zennolor.voicespeakers.block.PartyLightBlock;
import de.zennolor.voicespeakers.block.PartyLightBlockEntity;
import de.zennolor.voicespeakers.client.FogClient;
import de.zennolor.voicespeakers.client.FogMachineScreen;
import de.zennolor.voicespeakers.client.FogParticle;
import de.zennolor.voicespeakers.client.PartyLightScreen;
import de.zennolor.voicespeakers.registry.ModRegistry;

import host.ClientHost;
import host.Host;
import host.Launcher;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** Job 9: party lights placed, edited, following redstone, rendered, and fog machines puffing. */
class PartyLightTest extends GameTest {

    /**
     * LED_A, LED_B, PAR, LASER and FOG touch one another in a row on z = 3, from x = -2 to 2;
     * CONTROLLER and DRIVEN stand on z = 2.
     */
    private static final BlockPos LED_A = new BlockPos(-2, 0, 3);
    private static final BlockPos LED_B = new BlockPos(-1, 0, 3);
    private static final BlockPos PAR = new BlockPos(0, 0, 3);
    private static final BlockPos LASER = new BlockPos(1, 0, 3);
    private static final BlockPos FOG = new BlockPos(2, 0, 3);
    private static final BlockPos CONTROLLER = new BlockPos(-2, 0, 2);
    private static final BlockPos DRIVEN = new BlockPos(0, 0, 2);

    @Test
    void lightsArePlacedEditedFollowRedstoneAndRender() {
        floor();
        place(ModRegistry.LED_PANEL_ITEM.get(), LED_A, Direction.UP);
        place(ModRegistry.LED_PANEL_ITEM.get(), LED_B, Direction.UP);
        place(ModRegistry.PAR_LIGHT_ITEM.get(), PAR, Direction.UP);
        place(ModRegistry.LASER_ITEM.get(), LASER, Direction.UP);
        place(ModRegistry.FOG_MACHINE_ITEM.get(), FOG, Direction.UP);
        // The cable is placed from PAR toward the north; the asserts expect it to set PLUG[3] on
        // the light and leave PLUG[0] false.
        place(ModRegistry.CABLE_ITEM.get(), PAR.m_121945_(Direction.NORTH), Direction.UP);
        // Two launcher ticks let the placed block states reach the client level, which the checks
        // below read.
        Launcher.tick(2);

        BlockState par = Host.clientLevel().m_8055_(PAR);
        assertEquals(Direction.UP, par.m_61143_(PartyLightBlock.FACING));
        assertTrue(par.m_61143_(PartyLightBlock.PLUG[3]), "cable on the light's model bottom side plugs in");
        assertFalse(par.m_61143_(PartyLightBlock.PLUG[0]));
        assertEquals(Direction.SOUTH, Host.clientLevel().m_8055_(FOG).m_61143_(PartyLightBlock.FACING),
                "a fog machine faces the way the player looks");
        boolean[] a = LedPanelBlock.joins(Host.clientLevel().m_8055_(LED_A));
        boolean[] b = LedPanelBlock.joins(Host.clientLevel().m_8055_(LED_B));
        // Each panel joins only on the side facing the other: LED_A through index 0, LED_B through
        // index 1.
        assertTrue(a[0] && !a[1] && b[1] && !b[0], "side by side panels join each other only");

        Host.rightClickBlock(player, PAR, Direction.UP);
        assertInstanceOf(PartyLightScreen.class, ClientHost.screen());
        // One click moves the mode from BRIGHTNESS to FADE, and "Emit light" turns emitsLight on;
        // both are read back on the client after the tick.
        ClientHost.click("Mode: Brightness");
        ClientHost.click("Emit light");
        ClientHost.close();
        Host.rightClickBlock(player, FOG, Direction.UP);
        assertInstanceOf(FogMachineScreen.class, ClientHost.screen());
        // A slider at 0.25 gives a fog amount of 25, and the machine ends up in BURST mode.
        ClientHost.setSlider("Burst size", 0.25);
        ClientHost.close();
        Launcher.tick(1);
        assertEquals(PartyLightBlockEntity.Mode.FADE, client(PAR).getMode());
        assertTrue(client(PAR).emitsLight());
        assertEquals(25, client(FOG).getFogAmount());
        assertEquals(PartyLightBlockEntity.FogMode.BURST, client(FOG).getFogMode());

        // The block set beside PAR powers it, and after three ticks every light in the touching
        // row reads 15, including LED_A, which is three blocks from PAR.
        Host.level().m_7731_(PAR.m_121945_(Direction.SOUTH), Blocks.f_50330_.m_49966_(), 3);
        Launcher.tick(3);
        for (BlockPos pos : List.of(LED_A, LED_B, PAR, LASER, FOG)) {
            assertEquals(15, client(pos).getPower(), "the whole touching network follows redstone: " + pos);
        }
        // With "Emit light" on and power at 15, the block state's LIGHT is 3; it returns to 0 once
        // the power is gone.
        assertEquals(3, Host.clientLevel().m_8055_(PAR).m_61143_(PartyLightBlock.LIGHT));
        ClientHost.renderFrame();
        // Each render type is matched by its full name, texture included, and a count above 0
        // means the frame drew it.
        assertTrue(drawn("voicespeakers_lens[voicespeakers:textures/block/par_lens_glow.png]") > 0);
        assertTrue(drawn("voicespeakers_lens[voicespeakers:textures/block/led_glow_grid.png]") > 0);
        assertTrue(drawn("beacon_beam[voicespeakers:textures/block/light_beam.png]") > 0);
        assertTrue(drawn("voicespeakers_laser") > 0);
        assertTrue(Files.exists(FMLPaths.CONFIGDIR.get().resolve("voicespeakers-lights.properties")));
        // Fog particles are counted across every particle queue the client holds.
        long smoke = Minecraft.m_91087_().f_91061_.particles().values().stream()
                .flatMap(q -> q.stream()).filter(p -> p instanceof FogParticle).count();
        assertTrue(smoke > 0, "the powered fog machine puffs smoke");
        assertTrue(FogClient.hazeAt(PAR) > 0, "the running fog machine hazes the light beside it");

        // Taking the source away brings PAR's power to 0 within six ticks.
        Host.level().m_7731_(PAR.m_121945_(Direction.SOUTH), Blocks.f_50016_.m_49966_(), 3);
        Launcher.tick(6);
        assertEquals(0, client(PAR).getPower());
        assertEquals(0, Host.clientLevel().m_8055_(PAR).m_61143_(PartyLightBlock.LIGHT));
    }

    @Test
    void drivenLightsIgnoreRedstoneAndOnlyTouchingLightsShareIt() {
        // free is not beside DRIVEN, and apart touches neither of them, so each light's power
        // comes only from its own neighbours.
        BlockPos free = new BlockPos(2, 0, 2);
        BlockPos apart = new BlockPos(2, 0, 4);
        drivenRig();
        for (BlockPos pos : List.of(free, apart)) place(ModRegistry.PAR_LIGHT_ITEM.get(), pos, Direction.UP);
        Host.level().m_7731_(DRIVEN.m_121945_(Direction.SOUTH), Blocks.f_50330_.m_49966_(), 3);
        Host.level().m_7731_(free.m_121945_(Direction.NORTH), Blocks.f_50330_.m_49966_(), 3);
        Launcher.tick(3);
        assertTrue(server(DRIVEN).isDriven());
        assertFalse(server(free).isDriven());
        assertEquals(0, server(DRIVEN).getPower(), "a driven light does not follow redstone");
        assertEquals(0, client(DRIVEN).getPower());
        assertEquals(15, client(free).getPower());
        // Going from off to on counts as one step, so a single redstone change gives getSteps() 1.
        assertEquals(1, client(free).getSteps(), "off to on counts one step");
        assertEquals(0, client(apart).getPower(), "a light that touches no powered light stays dark");
    }

    @Test
    void aLightLetGoByItsControllerFollowsItsRedstone() {
        drivenRig();
        Host.level().m_7731_(DRIVEN.m_121945_(Direction.SOUTH), Blocks.f_50330_.m_49966_(), 3);
        Launcher.tick(2);
        // Clearing the channel releases the light, which then takes the redstone power that was
        // already set beside it two ticks earlier.
        channel("");
        assertFalse(server(DRIVEN).isDriven());
        assertEquals(15, client(DRIVEN).getPower());
    }

    @Test
    void blockEntityTagRoundTripKeepsDefaultsOutAndClampsWhatItLoads() {
        floor();
        place(ModRegistry.PAR_LIGHT_ITEM.get(), PAR, Direction.UP);
        place(ModRegistry.FOG_MACHINE_ITEM.get(), FOG, Direction.UP);
        // The tag of a PAR light freshly placed with default settings.
        CompoundTag plain = server(PAR).m_187482_();
        for (String key : List.of("Enabled", "IdleGlow", "Mirror", "LightController", "FogMode", "FogAmount", "RotX")) {
            assertFalse(plain.m_128441_(key), "default left out: " + key);
        }
        // Mode is written even at its default, BRIGHTNESS, unlike the keys above.
        assertEquals(PartyLightBlockEntity.Mode.BRIGHTNESS.ordinal(), plain.m_128451_("Mode"));

        CompoundTag tag = new CompoundTag();
        // Out-of-range values: Mode 9 falls back to BRIGHTNESS, Steps 300 wraps to 44 (300 - 256),
        // FogAmount 150 clamps to 100, and RotX 190 becomes -170 (190 - 360).
        tag.m_128405_("Mode", 9);
        tag.m_128405_("Steps", 300);
        tag.m_128405_("FogAmount", 150);
        tag.m_128350_("RotX", 190f);
        tag.m_128356_("LightController", new BlockPos(5, 0, 5).m_121878_());
        PartyLightBlockEntity fog = server(FOG);
        fog.m_142466_(tag);
        assertEquals(PartyLightBlockEntity.Mode.BRIGHTNESS, fog.getMode(), "unknown ordinal falls back");
        assertTrue(fog.hasBeam(), "missing Beam means on");
        assertTrue(fog.isEnabled(), "missing Enabled means on");
        assertEquals(44, fog.getSteps(), "steps wrap at 256");
        assertEquals(100, fog.getFogAmount());
        assertEquals(-170f, fog.getRotX(), 1e-4);
        assertTrue(fog.isDriven(), "a stored controller link makes the light driven");

        // Saving again writes the clamped values and the stored controller link.
        CompoundTag again = fog.m_187482_();
        assertEquals(100, again.m_128451_("FogAmount"));
        assertEquals(-170f, again.m_128457_("RotX"), 1e-4);
        assertEquals(new BlockPos(5, 0, 5).m_121878_(), again.m_128454_("LightController"));
        // An empty tag resets the fields rather than merging: FogAmount goes back to 60, rotation
        // to null, and the light is no longer driven although it was a moment before.
        fog.m_142466_(new CompoundTag());
        assertEquals(60, fog.getFogAmount(), "no FogAmount loads the default 60");
        assertNull(fog.rotation());
        assertFalse(fog.isDriven());
    }

    // A controller, a Light Controller and a PAR light in a row, the controller on channel "Party".
    private void drivenRig() {
        floor();
        place(ModRegistry.CONTROLLER_ITEM.get(), CONTROLLER, Direction.UP);
        place(ModRegistry.LIGHT_CONTROLLER_ITEM.get(), CONTROLLER.m_121945_(Direction.EAST), Direction.UP);
        place(ModRegistry.PAR_LIGHT_ITEM.get(), DRIVEN, Direction.UP);
        // The channel is set last, after the three devices are placed.
        channel("Party");
    }

    /**
     * The edit box is cleared before typing, so an empty name leaves the channel blank, which is
     * how aLightLetGoByItsControllerFollowsItsRedstone releases the light.
     */
    private void channel(String name) {
        Host.rightClickBlock(player, CONTROLLER, Direction.UP);
        ClientHost.tick();
        ClientHost.clear(ClientHost.editBox("Channel"));
        ClientHost.type("Channel", name);
        ClientHost.close();
        Launcher.tick(2);
    }

    private void floor() {
        // The floor covers x from -4 to 4 and z from -2 to 6 at y = -1, under every position these
        // tests place on.
        for (int x = -4; x <= 4; x++) {
            for (int z = -2; z <= 6; z++) Host.level().m_7731_(new BlockPos(x, -1, z), Blocks.f_50069_.m_49966_(), 3);
        }
    }

    private void place(Item item, BlockPos pos, Direction face) {
        Host.give(player, InteractionHand.MAIN_HAND, new ItemStack(item));
        Host.place(player, pos, face);
        Host.give(player, InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Reads from the server level; client() reads the same position from the synced client copy.
     */
    private static PartyLightBlockEntity server(BlockPos pos) {
        return (PartyLightBlockEntity) Host.level().m_7702_(pos);
    }

    private static PartyLightBlockEntity client(BlockPos pos) {
        return (PartyLightBlockEntity) Host.clientLevel().m_7702_(pos);
    }

    /**
     * Returns 0 when the frame had no buffer for that render type, instead of null.
     */
    private static int drawn(String renderType) {
        List<float[]> v = BufferBuilder.FRAME.get(renderType);
        return v == null ? 0 : v.size();
    }
}
