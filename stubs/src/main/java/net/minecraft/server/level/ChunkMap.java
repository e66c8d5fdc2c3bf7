// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap (host type; only what the mod uses).
package net.minecraft.server.level;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The stand-in keeps its chunks in memory only: nothing is written to or read from region files,
 * and no player tracks chunks over the network.
 */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        return List.of();
    }

    public void m_274524_(List<ChunkAccess> chunks) {
    }

    public CompletableFuture<Optional<CompoundTag>> m_223454_(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    public void m_63514_() {
    }
}
