/*
 * Wraps another vertex consumer and forwards every call unchanged except m_7120_, whose second
 * value is replaced by the encoded offset of the last position's y from top. A position call must
 * therefore come before m_7120_ for each vertex; before any position has been seen the value sent
 * is 0.
 */
package com.renvivel.goeticlegacy.client.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public final class ItemNameFontVertexConsumer implements VertexConsumer {
    private final VertexConsumer target;
    private final float top;
    private int height;

    public ItemNameFontVertexConsumer(VertexConsumer target, float top) {
        this.target = target;
        this.top = top;
    }

    /**
     * True only for FLAWLESS and GOLDEN.
     */
    public static boolean usesLineHeight(FontEffectRegistry.Material material) {
        return material == FontEffectRegistry.Material.FLAWLESS
                || material == FontEffectRegistry.Material.GOLDEN;
    }

    /**
     * Fixed point in steps of 1/1024, clamped to the short range: a y 2.5 past top gives 2560,
     * while 40 past gives 40960 and clamps to 32767.
     */
    public static int encodeHeight(double y, float top) {
        return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE,
                Math.round((y - top) * 1024.0)));
    }

    @Override
    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        height = encodeHeight(y, top);
        target.m_252986_(matrix, x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        height = encodeHeight(y, top);
        target.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        target.m_6122_(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        target.m_7421_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        target.m_7122_(u, v);
        return this;
    }

    // The second coordinate carries the encoded height of the last vertex position.
    @Override
    public VertexConsumer m_7120_(int u, int v) {
        target.m_7120_(u, height);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        target.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_5752_() {
        target.m_5752_();
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        target.m_7404_(r, g, b, a);
    }

    @Override
    public void m_141991_() {
        target.m_141991_();
    }
}
