// Stand-in for net.minecraft.client.renderer.ViewArea (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

/** The chunk sections around the camera. */
public class ViewArea {
    public ChunkRenderDispatcher.RenderChunk[] f_110843_;

    public ViewArea(ChunkRenderDispatcher.RenderChunk[] chunks) {
        this.f_110843_ = chunks;
    }
}
