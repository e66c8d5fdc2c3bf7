// Stand-in for net.minecraft.client.renderer.OutlineBufferSource (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Buffers for outlined (glowing) entities: its own batch, ended by endOutlineBatch. */
public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;
    private final MultiBufferSource.BufferSource outlineBufferSource = MultiBufferSource.m_109898_(new BufferBuilder(256));

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return outlineBufferSource.m_6299_(type);
    }

    public void m_109928_() {
        outlineBufferSource.m_109911_();
    }
}
