/* Host stand-in for Minecraft's PlayerList (see README): the players on the server. */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return List.copyOf(players);
    }

    /** getPlayer(uuid). */
    @Nullable
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** Host: a player joins. */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Host: a player leaves. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
