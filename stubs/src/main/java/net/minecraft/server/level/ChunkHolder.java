// Stand-in for net.minecraft.server.level.ChunkHolder (host/library type; only what the mod uses).
package net.minecraft.server.level;

public class ChunkHolder {
    public static class ChunkLoadingFailure {
    }
}
