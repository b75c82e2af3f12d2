/*
 * Connects the client side of the mod to the event buses. init registers the setup handlers (key,
 * renderers, layers, models, particles) on the mod bus, and the per-tick, logout and render
 * handlers on the game bus. Each client tick runs the remote at the start and the per-frame
 * subsystems at the end, and logout clears every client cache.
 */
package de.zennolor.voicespeakers.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.zennolor.voicespeakers.audio.ClientDevices;
import de.zennolor.voicespeakers.audio.LightStateCache;
import de.zennolor.voicespeakers.registry.ModRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ClientSetup
{
    /**
     * Active only in the in-game conflict context, so it does not conflict with keys bound for
     * screens.
     */
    public static final KeyMapping OPEN_INPUT = new KeyMapping(
            "key.voicespeakers.open_input", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            75,
            "key.categories.voicespeakers");

    private ClientSetup() {}

    public static void init(IEventBus modBus)
    {
        // Registration handlers go on the mod bus passed in; runtime handlers go on the global bus
        // below.
        modBus.addListener(ClientSetup::registerKeys);
        modBus.addListener(ClientSetup::registerRenderers);
        modBus.addListener(ClientSetup::registerLayerDefinitions);
        modBus.addListener(ClientSetup::addLayers);
        modBus.addListener(TrussModel::registerModels);
        modBus.addListener(TrussModel::wrapModels);
        modBus.addListener(ClientSetup::registerParticles);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ClientSetup::onLoggingOut);
        MinecraftForge.EVENT_BUS.addListener(Highlight::render);
        MinecraftForge.EVENT_BUS.addListener(LaserBatch::onRenderStage);
        MinecraftForge.EVENT_BUS.addListener(RemoteClient::renderHud);
        MinecraftForge.EVENT_BUS.addListener(RemoteClient::frame);
    }

    private static void registerKeys(RegisterKeyMappingsEvent event)
    {
        event.register(OPEN_INPUT);
        RemoteClient.registerKeys(event);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerBlockEntityRenderer(ModRegistry.PARTY_LIGHT_BE.get(), PartyLightRenderer::new);
    }

    private static void registerParticles(RegisterParticleProvidersEvent event)
    {
        event.registerSpriteSet(ModRegistry.FOG_PARTICLE.get(), FogParticle.Provider::new);
    }

    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event)
    {
        event.registerLayerDefinition(HeadphonesLayer.LAYER, HeadphonesLayer::createLayer);
    }

    private static void addLayers(EntityRenderersEvent.AddLayers event)
    {
        for (String skin : event.getSkins())
        {
            // Every player skin whose renderer is a PlayerRenderer gets its own HeadphonesLayer,
            // built from the baked HeadphonesLayer.LAYER model.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer)
            {
                renderer.m_115326_(new HeadphonesLayer(renderer, event.getEntityModels().m_171103_(HeadphonesLayer.LAYER)));
            }
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // tick start: stamp the game clock for the light cache, then tick the remote
        if (event.phase == TickEvent.Phase.START)
        {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null) LightStateCache.setGameTime(mc.f_91073_.m_46467_());
            RemoteClient.tick(mc);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The end-of-tick subsystems run in this fixed order every tick, even when no level is
        // loaded.
        ClientMp3.tick(mc);
        SpeakerPlayback.updateListener(mc);
        SoundPhysicsCompat.tick();
        SpeakerPlayback.updateRadii(mc);
        ClientBroadcast.tick(mc);
        HeadphoneEffects.tick(mc);
        Highlight.tick(mc);
        FogClient.tick(mc);
        // Drains every queued key press in one go. Only the first press opens the input screen,
        // because later presses in the same loop find a screen already set.
        while (OPEN_INPUT.m_90859_())
        {
            if (mc.f_91080_ == null && mc.f_91074_ != null)
            {
                mc.m_91152_(new InputScreen());
            }
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Resets every client-side cache on disconnect so state from one server is not carried
        // into the next session.
        ClientBroadcast.onDisconnect();
        Highlight.clear();
        ClientMp3.clear();
        LightStateCache.clear();
        ClientDevices.clear();
        FogClient.clear();
    }
}
