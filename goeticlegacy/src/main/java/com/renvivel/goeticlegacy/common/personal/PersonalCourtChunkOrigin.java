package com.renvivel.goeticlegacy.common.personal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;

/**
 * The personal court plot a chunk originated from. Read paths on
 * {@link net.minecraft.world.level.chunk.ImposterProtoChunk}s forward to the wrapped chunk.
 */
public interface PersonalCourtChunkOrigin {
    /**
     * Key of the plot index int stored in chunk NBT.
     */
    String TAG = "goeticlegacy_court_platform_v3";

    /** Plot index a chunk was generated for. */
    int goeticlegacy$platformOrigin();

    void goeticlegacy$platformOrigin(int plotIndex);

    static int get(ChunkAccess chunk) {
        return access(chunk).goeticlegacy$platformOrigin();
    }

    static void set(ChunkAccess chunk, int plotIndex) {
        access(chunk).goeticlegacy$platformOrigin(plotIndex);
    }

    /** Reads the stored plot index (int tag), or {@code -1} when absent. */
    static int read(CompoundTag tag) {
        // Type 3 is the NBT int tag. A missing key or a value of another type reads as -1.
        return tag.m_128425_(TAG, 3) ? tag.m_128451_(TAG) : -1;
    }

    /**
     * Imposter chunks are unwrapped, so reads and writes reach the chunk they wrap. Any other
     * chunk must implement this interface, or the cast throws ClassCastException.
     */
    private static PersonalCourtChunkOrigin access(ChunkAccess chunk) {
        if (chunk instanceof ImposterProtoChunk wrapped) {
            chunk = wrapped.m_62768_();
        }
        return (PersonalCourtChunkOrigin) chunk;
    }
}
