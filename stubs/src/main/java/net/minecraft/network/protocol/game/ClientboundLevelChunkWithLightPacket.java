// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A whole chunk as it is when the packet is made: the block states of its sections that hold more than air, its biomes,
 * and its block entities' update tags.
 */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final ChunkPos pos;
    private final Map<Integer, BlockState[]> sections = new LinkedHashMap<>();
    private final Map<BlockPos, CompoundTag> blockEntities = new LinkedHashMap<>();
    private final ClientboundChunksBiomesPacket.ChunkBiomeData biomes;
    private final BitSet skyChangedLightSectionFilter;
    private final BitSet blockChangedLightSectionFilter;

    /** {@code lightEngine}: the level's light engine (no light data is carried by the stand-in). */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, Object lightEngine, BitSet skyChangedLightSectionFilter, BitSet blockChangedLightSectionFilter) {
        this.pos = chunk.m_7697_();
        LevelChunkSection[] chunkSections = chunk.m_7103_();
        for (int i = 0; i < chunkSections.length; i++) {
            if (chunkSections[i].m_188008_()) continue;
            BlockState[] states = new BlockState[4096];
            for (int index = 0; index < 4096; index++) {
                states[index] = chunkSections[i].m_62982_(index & 15, index >> 8, index >> 4 & 15);
            }
            sections.put(i, states);
        }
        this.biomes = new ClientboundChunksBiomesPacket.ChunkBiomeData(chunk);
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            blockEntities.put(blockEntity.m_58899_(), blockEntity.m_5995_());
        }
        this.skyChangedLightSectionFilter = skyChangedLightSectionFilter;
        this.blockChangedLightSectionFilter = blockChangedLightSectionFilter;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** By section index: the states, x fastest, then z, then y. */
    public Map<Integer, BlockState[]> getSections() {
        return sections;
    }

    public ClientboundChunksBiomesPacket.ChunkBiomeData getBiomes() {
        return biomes;
    }

    public Map<BlockPos, CompoundTag> getBlockEntities() {
        return blockEntities;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
