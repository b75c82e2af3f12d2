/*
 * Checks in a single pass that loading the mod left all of its registrations in place. These are
 * the numbers of the mod's blocks, items and block entity types, its particle type, the creative
 * tab's contents and icon, the network channel, the client key mappings, renderers, the headphones
 * layer on each player skin, models and the fog particle factory, and finally the Simple Voice
 * Chat plugin and its sound handler. keys() counts only keys in the "voicespeakers" namespace, so
 * the game's own entries don't change the counts.
 */
package de.zennolor.voicespeakers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zennolor.voicespeakers.client.FogParticle;
import de.zennolor.voicespeakers.client.HeadphonesLayer;
import de.zennolor.voicespeakers.client.PartyLightRenderer;
import de.zennolor.voicespeakers.client.TrussModel;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;
import de.zennolor.voicespeakers.voice.VoiceFactor;
import de.zennolor.voicespeakers.voice.VoiceSpeakersPlugin;

import host.ClientHost;
import host.VoiceChatHost;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Job 1: the host loads the mod and everything it registers is in place. */
class LoadingTest extends GameTest {

    @Test
    void modLoadsItsContentChannelClientPartsAndVoicePlugin() throws Exception {
        assertEquals(12, keys(ForgeRegistries.BLOCKS.getKeys()));
        assertEquals(18, keys(ForgeRegistries.ITEMS.getKeys()));
        assertEquals(5, keys(ForgeRegistries.BLOCK_ENTITY_TYPES.getKeys()));
        assertSame(ModRegistry.FOG_PARTICLE.get(), ForgeRegistries.PARTICLE_TYPES.getValue(
                new ResourceLocation("voicespeakers", "fog")));

        // The creative tab lists all 18 items, in the tab's order.
        CreativeModeTab tab = ModRegistry.TAB.get();
        // The mod's tab has to be the first value in the creative-tab registry.
        assertSame(tab, ForgeRegistries.get(Registries.f_279569_).getValues().iterator().next());
        // Builds the tab's display list so the listed items can be read from it.
        tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(false));
        List<String> listed = tab.m_260957_().stream()
                .map(s -> ForgeRegistries.ITEMS.getKey(s.m_41720_()).m_135815_()).toList();
        assertEquals(List.of("speaker", "controller", "mp3_player", "speaker_remote", "light_controller",
                "beat_detector", "par_light", "strobe_bar", "led_panel", "laser", "fog_machine", "dj_remote",
                "light_remote", "goggles", "cable", "cable_bridge", "truss", "wrench"), listed);
        assertSame(ModRegistry.SPEAKER_ITEM.get(), tab.m_40787_().m_41720_());

        assertEquals("voicespeakers:main", Net.CHANNEL.getName().toString());
        // 23 message types are registered on the channel.
        assertEquals(23, Net.CHANNEL.messageTypes().size());
        assertTrue(Net.CHANNEL.versionsAccepted());

        // Client setup: K opens the input, 8 preset keys and 9 other DJ keys.
        assertEquals(75, ClientHost.mapping("key.voicespeakers.open_input").getKey().m_84873_());
        // 17 is the 8 preset keys plus the 9 other DJ keys, all counted by their
        // "key.voicespeakers.dj_" prefix.
        assertEquals(17, ClientHost.KEY_MAPPINGS.stream().map(KeyMapping::m_90860_)
                .filter(n -> n.startsWith("key.voicespeakers.dj_")).count());
        Minecraft mc = Minecraft.m_91087_();
        // A PAR light block entity is made straight from its block, without being placed in any
        // level, only to look up which renderer the client uses for it.
        BlockEntity light = ((EntityBlock) ModRegistry.PAR_LIGHT.get())
                .m_142194_(new BlockPos(0, 5, 0), ModRegistry.PAR_LIGHT.get().m_49966_());
        assertInstanceOf(PartyLightRenderer.class, mc.m_167982_().m_112265_(light));
        assertTrue(ClientHost.LAYER_DEFINITIONS.containsKey(HeadphonesLayer.LAYER));
        // The layer list is read by reflection so that every registered player skin renderer can
        // be checked for a HeadphonesLayer.
        Field layers = LivingEntityRenderer.class.getDeclaredField("f_115291_");
        layers.setAccessible(true);
        for (var skin : ClientHost.SKINS.values()) {
            assertTrue(((List<?>) layers.get(skin)).stream().anyMatch(l -> l instanceof HeadphonesLayer));
        }
        assertInstanceOf(TrussModel.class, ClientHost.blockModel(ModRegistry.TRUSS.get().m_49966_()));
        // 24 additional models are registered.
        assertEquals(24, ClientHost.ADDITIONAL_MODELS.size());
        // Spawning a particle of the mod's type through the client returns a FogParticle, which
        // shows its factory is registered.
        assertInstanceOf(FogParticle.class, mc.f_91061_.m_107370_(ModRegistry.FOG_PARTICLE.get(), 0, 1, 0, 0, 0, 0));

        // Simple Voice Chat found the plugin, initialised it and took its sound handlers.
        assertInstanceOf(VoiceSpeakersPlugin.class, VoiceChatHost.plugins().get(0));
        assertSame(VoiceChatHost.api(), VoiceSpeakersPlugin.api());
        // With a factor of 0.5 the client sound handler halves each sample, 1000 to 500 and -100
        // to -50; the finally block sets the factor back to 1 so that the shared setting does not
        // reach later tests.
        VoiceFactor.set(0.5f);
        try {
            assertArrayEquals(new short[] {500, -50},
                    VoiceChatHost.postClientSound(new VoiceChatHost.StaticSound(new short[] {1000, -100})));
        } finally {
            VoiceFactor.set(1f);
        }
    }

    /**
     * Counts only the keys in the "voicespeakers" namespace.
     */
    private static long keys(Set<ResourceLocation> keys) {
        return keys.stream().filter(k -> k.m_135827_().equals("voicespeakers")).count();
    }
}
