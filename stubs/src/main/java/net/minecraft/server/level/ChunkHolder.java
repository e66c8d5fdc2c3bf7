// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder (host type; only what the mod uses).
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;

/** Holds a chunk as far as it has been generated. */
public class ChunkHolder {
    private final ChunkAccess chunk;

    public ChunkHolder(ChunkAccess chunk) {
        this.chunk = chunk;
    }

    /** The chunk if it has reached the status, else the unloaded failure; never pending here. */
    public CompletableFuture<Either<ChunkAccess, ChunkLoadingFailure>> m_140047_(ChunkStatus status) {
        if (chunk != null && chunk.m_6415_().m_62427_(status)) return CompletableFuture.completedFuture(Either.left(chunk));
        return CompletableFuture.completedFuture(Either.right(ChunkLoadingFailure.f_140848_));
    }

    public ChunkAccess m_140089_() {
        return chunk;
    }

    public interface ChunkLoadingFailure {
        ChunkLoadingFailure f_140848_ = new ChunkLoadingFailure() {
            @Override
            public String toString() {
                return "UNLOADED";
            }
        };
    }
}
