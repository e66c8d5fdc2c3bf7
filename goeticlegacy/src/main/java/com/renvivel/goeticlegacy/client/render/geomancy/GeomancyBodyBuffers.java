/*
 * Wraps a buffer source so every buffer request for a body is routed through
 * GeomancyBodyMaterial.buffer, together with the state, texture and hand flag sampled when the
 * wrapper was made. A wrapper is created only when that state is gray, crystallized or arcanized;
 * otherwise the unwrapped source comes back unchanged.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class GeomancyBodyBuffers implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final ResourceLocation texture;
    private final GeomancyBodyMaterial.State state;
    private final boolean hand;

    private GeomancyBodyBuffers(MultiBufferSource delegate, ResourceLocation texture,
                                GeomancyBodyMaterial.State state, boolean hand) {
        this.delegate = delegate;
        this.texture = texture;
        this.state = state;
        this.hand = hand;
    }

    /**
     * The entity's state is sampled once here, and every later buffer request reuses it.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, ResourceLocation texture,
                                         LivingEntity entity, boolean hand) {
        return wrap(source, texture, GeomancyBodyMaterial.state(entity), hand);
    }

    /** Unwraps the source first so repeated render delegation cannot stack buffers. */
    static MultiBufferSource wrap(MultiBufferSource source, ResourceLocation texture,
                                  GeomancyBodyMaterial.State state, boolean hand) {
        while (source instanceof GeomancyBodyBuffers body) {
            source = body.delegate;
        }
        // With none of the three effects active, the unwrapped source is returned, so no wrapper
        // is added.
        if (!state.gray() && !state.crystallized() && !state.arcanized()) {
            return source;
        }
        return new GeomancyBodyBuffers(source, texture, state, hand);
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return GeomancyBodyMaterial.buffer(delegate, type, texture, state, hand);
    }
}
