/*
 * Builds a quad render type for the mortar's glow parts from a given texture and caches it, so
 * each texture returns one shared instance.
 */
package com.renvivel.goeticlegacy.client.render.model.mortar;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Emissive render type for the mortar's glow parts, cached per texture. */
public final class AxisMortarRenderTypes extends RenderType {
    /**
     * The cache wrapper returns the same RenderType for equal ResourceLocations. The factory uses
     * quads with a 256 buffer size, its own shader, texture, transparency, cull and write-mask
     * shards, and no outline.
     */
    private static final Function<ResourceLocation, RenderType> GLOW = Util.m_143827_(texture -> m_173215_(
            "goeticlegacy:axis_mortar_glow",
            DefaultVertexFormat.f_85812_,
            VertexFormat.Mode.QUADS,
            256,
            false,
            true,
            CompositeState.m_110628_()
                    .m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(texture, false, false))
                    .m_110685_(f_110135_)
                    .m_110687_(f_110115_)
                    .m_110661_(f_110110_)
                    .m_110691_(false)));

    /**
     * Exists only so the class can extend RenderType and reach its protected state shards; it is
     * private and not called here.
     */
    private AxisMortarRenderTypes() {
        super("goeticlegacy:axis_mortar_glow", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    /**
     * Same texture in, same instance out, via the cache above.
     */
    public static RenderType glow(final ResourceLocation texture) {
        return GLOW.apply(texture);
    }
}
