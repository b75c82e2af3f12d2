/*
 * Connects the server side of the mod to the game event bus. At the end of every server tick it
 * resolves the controller networks first, so channels and driven lights are current, then fires
 * due beat pulses and runs the light driver before the light networks are resolved and their
 * changes flushed; the MP3 table is rebuilt before the broadcast snapshot that reads it, and the
 * highlight expiry runs last. Login sends the stored highlights, logout ends the player's
 * broadcast and MP3 state, start tracking brings a viewer up to date on a player's MP3 player, and
 * server stop ends every broadcast and clears the server caches.
 */
package de.zennolor.voicespeakers.audio;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * Server tick, login, logout, tracking and stop handlers.
 */
public final class ServerEvents {

    private ServerEvents() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(ServerEvents::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ServerEvents::onLogin);
        MinecraftForge.EVENT_BUS.addListener(ServerEvents::onLogout);
        MinecraftForge.EVENT_BUS.addListener(ServerEvents::onStartTracking);
        MinecraftForge.EVENT_BUS.addListener(ServerEvents::onStopping);
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after the levels have ticked.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ControllerNetwork.resolve(server);
        BeatManager.tick(server);
        LightDriver.tick(server);
        LightNetwork.resolve();
        LightSync.flush();
        Mp3Tracker.tick(server);
        BroadcastManager.tick(server);
        HighlightStore.tick(server);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) HighlightStore.sendAll(player);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BroadcastManager.onLogout(event.getEntity().m_20148_());
        Mp3Tracker.onLogout(event.getEntity().m_20148_());
    }

    private static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            Mp3Tracker.onStartTracking(viewer, target);
        }
    }

    private static void onStopping(ServerStoppingEvent event) {
        BroadcastManager.shutdown();
        ControllerNetwork.clear();
        SpeakerRegistry.clear();
        BeatRegistry.clear();
        BeatManager.clear();
        LightDriver.clear();
        LightNetwork.clear();
        LightSync.clear();
        Mp3Tracker.clear();
    }
}
