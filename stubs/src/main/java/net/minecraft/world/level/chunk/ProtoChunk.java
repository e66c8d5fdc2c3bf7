// Stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk (host type; only what the mod uses).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

/** A chunk still being generated; it records how far it has come. */
public class ProtoChunk extends ChunkAccess {
    private final ChunkStatus status = ChunkStatus.f_62315_;

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height) {
        super(pos, height, ProtoChunk.class);
    }

    @Override
    public ChunkStatus m_6415_() {
        return status;
    }
}
