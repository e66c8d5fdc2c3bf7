package com.renvivel.goeticlegacy.client.particle;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Consumer;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * Drawing support for particles that build their own geometry instead of one sprite quad. Such
 * particles use the custom particle render type and emit into the buffer source handed out by
 * draw, which is flushed right after, while the particle pass's view matrix is still in place.
 */
final class ParticleGeometry {
    /**
     * Coloured quads with additive blending (colour scaled by alpha), no culling and no depth
     * write, so overlapping rays brighten each other and never hide what lies behind them.
     */
    static final RenderType RAYS = RenderType.m_173215_(
            "goeticlegacy:particle_rays",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_))
                    .m_110685_(new RenderStateShard.TransparencyStateShard("goeticlegacy:particle_rays_transparency",
                            () -> {
                                RenderSystem.enableBlend();
                                RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                            },
                            () -> {
                                RenderSystem.disableBlend();
                                RenderSystem.defaultBlendFunc();
                            }))
                    .m_110661_(new RenderStateShard.CullStateShard(false))
                    .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                    .m_110691_(false));

    /**
     * One builder shared by every geometry particle; particles are drawn one after another on the
     * render thread.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(256));

    private ParticleGeometry() {
    }

    /** Hands out the shared buffer source, then draws whatever was emitted into it. */
    static void draw(Consumer<MultiBufferSource> drawer) {
        drawer.accept(BUFFERS);
        BUFFERS.m_109911_();
    }
}
