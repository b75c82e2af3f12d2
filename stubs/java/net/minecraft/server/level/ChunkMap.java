/* Host stand-in for Minecraft's ChunkMap (see README): which players see which chunks. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    /** Host: the view distance in chunks. */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** getPlayers(chunk, boundaryOnly): players whose view reaches the chunk (only its edge if boundaryOnly). */
    public List<ServerPlayer> m_183262_(ChunkPos chunk, boolean boundaryOnly) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            ChunkPos at = new ChunkPos(new BlockPos((int) Math.floor(p.m_20185_()), 0, (int) Math.floor(p.m_20189_())));
            int d = Math.max(Math.abs(at.f_45578_ - chunk.f_45578_), Math.abs(at.f_45579_ - chunk.f_45579_));
            if (boundaryOnly ? d == VIEW_DISTANCE : d <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
