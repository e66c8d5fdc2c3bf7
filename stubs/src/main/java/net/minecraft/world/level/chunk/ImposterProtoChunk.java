// Stand-in for Minecraft's net.minecraft.world.level.chunk.ImposterProtoChunk (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Lets a finished chunk be handed where a proto chunk is expected; reads and writes go to the wrapped chunk. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.m_7697_(), wrapped);
        this.wrapped = wrapped;
        this.allowWrites = allowWrites;
    }

    public LevelChunk m_62768_() {
        return wrapped;
    }

    @Override
    public ChunkStatus m_6415_() {
        return wrapped.m_6415_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return wrapped.m_8055_(pos);
    }

    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean moving) {
        return allowWrites ? wrapped.m_6978_(pos, state, moving) : null;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return wrapped.m_7702_(pos);
    }

    @Override
    public LevelChunkSection[] m_7103_() {
        return wrapped.m_7103_();
    }

    @Override
    public StructureStart m_213652_(Structure structure) {
        return wrapped.m_213652_(structure);
    }

    @Override
    public void m_213792_(Structure structure, StructureStart start) {
        wrapped.m_213792_(structure, start);
    }

    @Override
    public LongSet m_213649_(Structure structure) {
        return wrapped.m_213649_(structure);
    }

    @Override
    public void m_213843_(Structure structure, long reference) {
        wrapped.m_213843_(structure, reference);
    }

    @Override
    public Holder<Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return wrapped.m_203495_(quartX, quartY, quartZ);
    }

    @Override
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        if (allowWrites) wrapped.m_183442_(resolver, sampler);
    }

    @Override
    public void m_8092_(boolean unsaved) {
        wrapped.m_8092_(unsaved);
    }
}
