// Stand-in for net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket (host/library type; chunks' biomes sent again).
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/** The biomes of chunks the client has, as they are now (after the server changed them). */
public record ClientboundChunksBiomesPacket(List<ChunkBiomeData> chunkBiomeData) implements Packet<ClientGamePacketListener> {
    public static ClientboundChunksBiomesPacket forChunks(List<LevelChunk> chunks) {
        return new ClientboundChunksBiomesPacket(chunks.stream().map(ChunkBiomeData::new).toList());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleChunksBiomes(this);
    }

    /** One chunk's biomes, quart by quart (x fastest, then z, then y from the bottom), as a chunk's data carries them. */
    public record ChunkBiomeData(ChunkPos pos, List<Holder<Biome>> biomes) {
        public ChunkBiomeData(ChunkAccess chunk) {
            this(chunk.m_7697_(), read(chunk));
        }

        private static List<Holder<Biome>> read(ChunkAccess chunk) {
            List<Holder<Biome>> biomes = new ArrayList<>();
            int minX = chunk.m_7697_().m_45604_() >> 2;
            int minZ = chunk.m_7697_().m_45605_() >> 2;
            for (int y = chunk.m_141937_() >> 2; y < chunk.m_151558_() >> 2; y++)
                for (int z = minZ; z < minZ + 4; z++)
                    for (int x = minX; x < minX + 4; x++) biomes.add(chunk.m_203495_(x, y, z));
            return biomes;
        }

        /** Puts these biomes into the client's chunk. */
        public void applyTo(ChunkAccess chunk) {
            int minY = chunk.m_141937_() >> 2;
            chunk.m_183442_((x, y, z, sampler) -> biomes.get(((y - minY) * 4 + (z & 3)) * 4 + (x & 3)), null);
        }
    }
}
