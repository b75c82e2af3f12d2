/*
 * Mod entry point whose constructor registers the content registries on the mod event bus, sets up
 * the network channel, registers the server event handlers and, on the client only, runs the
 * client setup.
 */
package de.zennolor.voicespeakers;

import com.mojang.logging.LogUtils;

import de.zennolor.voicespeakers.audio.ServerEvents;
import de.zennolor.voicespeakers.client.ClientSetup;
import de.zennolor.voicespeakers.network.Net;
import de.zennolor.voicespeakers.registry.ModRegistry;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Main entry point.
 */
@Mod(VoiceSpeakers.MODID)
public class VoiceSpeakers {

    public static final String MODID = "voicespeakers";
    public static final Logger LOGGER = LogUtils.getLogger();

    public VoiceSpeakers() {
        // The same mod bus goes to the registry and to the client setup, whose
        // supplier-of-runnable wrapper keeps ClientSetup from being loaded when not running on the
        // client.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ModRegistry.register(modBus);
        Net.register();
        ServerEvents.register();

        // Client-only setup.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSetup.init(modBus));
    }
}
