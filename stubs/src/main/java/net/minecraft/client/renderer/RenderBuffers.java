// Stand-in for net.minecraft.client.renderer.RenderBuffers (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;

public class RenderBuffers {
    /**
     * One shared builder here; the game's source also keeps fixed buffers per render type.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    public MultiBufferSource.BufferSource m_110108_() {
        return crumblingBufferSource;
    }

    public OutlineBufferSource m_110109_() {
        return outlineBufferSource;
    }
}
