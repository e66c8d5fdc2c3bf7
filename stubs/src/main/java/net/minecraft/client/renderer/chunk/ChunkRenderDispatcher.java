// Stand-in for net.minecraft.client.renderer.chunk.ChunkRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.chunk;

public class ChunkRenderDispatcher {
    public static class RenderChunk {
    }
}
