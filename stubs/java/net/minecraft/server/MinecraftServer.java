/* Host stand-in for Minecraft's MinecraftServer (see README): the integrated server with one overworld. */
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Sides;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public MinecraftServer() {
        // Only the overworld exists here. The real server also creates the nether and the end.
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** Host: one server tick: queued tasks, ServerTickEvent START, the levels, ServerTickEvent END. */
    public void tick() {
        Sides.drain(Sides.SERVER_TASKS);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerLevel level : m_129785_()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }
}
