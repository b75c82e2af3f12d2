/* Host stand-in for Minecraft's ServerChunkCache (see README): only its chunk map. */
package net.minecraft.server.level;

public class ServerChunkCache {
    /** chunkMap. */
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.f_8325_ = new ChunkMap(level);
    }
}
