/* Host stand-in for Minecraft's ClientLevel (see README): the client's copy of the server level. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return List.copyOf(players);
    }

    @Override
    @Nullable
    public Entity m_6815_(int id) {
        for (AbstractClientPlayer p : players) if (p.m_19879_() == id) return p;
        return null;
    }

    /** Host: a player appears in this level. */
    public void addPlayer(AbstractClientPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    /** Host: a player leaves this level. */
    public void removePlayer(AbstractClientPlayer player) {
        players.remove(player);
    }

    /** Host: the game time the server sent. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** sendBlockUpdated: the client only redraws (nothing to do in the host). */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** addParticle: handed to the particle engine. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }
}
