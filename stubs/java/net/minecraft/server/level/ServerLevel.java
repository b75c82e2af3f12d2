/* Host stand-in for Minecraft's ServerLevel (see README): players, scheduled block ticks, saved data, and the client mirror. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import host.Host;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ScheduledTick> ticks = new ArrayList<>();
    private long tickOrder;
    @Nullable
    private ClientLevel client;

    private record ScheduledTick(BlockPos pos, Block block, long due, long order) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        return List.copyOf(players);
    }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    @Override
    @Nullable
    public Entity m_6815_(int id) {
        for (ServerPlayer p : players) if (p.m_19879_() == id) return p;
        return null;
    }

    /** Host: a player enters this level. */
    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        players.add(player);
    }

    /** Host: a player leaves this level. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    /** Host: the client level that mirrors this one. */
    public void setClient(@Nullable ClientLevel client) {
        this.client = client;
    }

    /** scheduleTick: the block's tick runs after delay game ticks (once per position and block). */
    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.m_7949_();
        for (ScheduledTick t : ticks) if (t.pos.equals(at) && t.block == block) return;
        ticks.add(new ScheduledTick(at, block, gameTime + delay, tickOrder++));
    }

    /** Host: one level tick: the game time, then the due block ticks in order. */
    public void tick() {
        gameTime++;
        if (client != null) client.setGameTime(gameTime);
        List<ScheduledTick> due = new ArrayList<>();
        for (ScheduledTick t : ticks) if (t.due <= gameTime) due.add(t);
        ticks.removeAll(due);
        due.sort(Comparator.comparingLong(ScheduledTick::due).thenComparingLong(ScheduledTick::order));
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos);
            if (state.m_60713_(t.block)) t.block.m_213897_(state, this, t.pos, f_46441_);
        }
    }

    /**
     * sendBlockUpdated: the client level gets the block state; a block entity new on the client gets
     * handleUpdateTag with the server's update tag, an existing one gets onDataPacket with the update packet.
     */
    @Override
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (client == null) return;
        BlockEntity before = client.m_7702_(pos);
        mirrorState(pos);
        BlockEntity serverBe = m_7702_(pos);
        BlockEntity clientBe = client.m_7702_(pos);
        if (serverBe == null || clientBe == null) return;
        if (clientBe != before) {
            clientBe.handleUpdateTag(serverBe.m_5995_());
        } else {
            Packet<ClientGamePacketListener> packet = serverBe.m_58483_();
            if (packet != null) packet.m_5797_(Host.CLIENT_PACKETS);
        }
    }

    /** Host: the client level gets the state at pos (a block update packet). */
    public void mirrorState(BlockPos pos) {
        if (client != null) client.m_7731_(pos, m_8055_(pos), 19);
    }
}
