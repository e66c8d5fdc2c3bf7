// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks the client has received (as the host added them). */
public class ClientChunkCache {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public void addChunk(int x, int z, LevelChunk chunk) {
        chunks.put(key(x, z), chunk);
    }

    public int m_8482_() {
        return chunks.size();
    }

    public LevelChunk m_7131_(int x, int z) {
        return chunks.get(key(x, z));
    }
}
