/*
 * Wraps a buffer source so that quad geometry in one specific vertex format is routed through
 * SageDoorClipper against a fixed plane. Every other render type goes straight to the delegate.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class SagePortalBuffers implements MultiBufferSource {

    private final MultiBufferSource delegate;
    private final SageDoorClipper.Plane plane;

    public SagePortalBuffers(
            MultiBufferSource delegate, SageDoorClipper.Plane plane) {
        this.delegate = delegate;
        this.plane = plane;
    }

    /**
     * Lets callers wrap a consumer they obtained elsewhere with the same clipping plane.
     */
    public VertexConsumer clip(VertexConsumer consumer) {
        return new SageDoorClipper(consumer, plane);
    }

    @Override
    public VertexConsumer m_6299_(RenderType renderType) {
        // Only this exact vertex format in QUADS mode is clipped. Other formats and modes are
        // returned from the delegate unwrapped.
        if (renderType.m_110508_() == DefaultVertexFormat.f_85812_
                && renderType.m_173186_() == VertexFormat.Mode.QUADS) {
            return new SageDoorClipper(
                    delegate.m_6299_(renderType), plane);
        }
        return delegate.m_6299_(renderType);
    }
}
