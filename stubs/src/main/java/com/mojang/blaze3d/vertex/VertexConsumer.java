// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int red, int green, int blue, int alpha);

    void m_141991_();

    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v,
                         int overlay, int light, float normalX, float normalY, float normalZ) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(normalX, normalY, normalZ);
        m_5752_();
    }

    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }

    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) {
        Vector3f n = matrix.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }

    default void m_85995_(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green, float blue,
                          int[] lights, int overlay, boolean useQuadColor) {
        int[] data = quad.m_111303_();
        int stride = data.length / 4;
        Vector3f normal = quad.m_111306_() == null ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(quad.m_111306_().m_122429_(), quad.m_111306_().m_122430_(), quad.m_111306_().m_122431_());
        pose.m_252943_().transform(normal);
        for (int i = 0; i < 4; i++) {
            int base = i * stride;
            float x = Float.intBitsToFloat(data[base]);
            float y = Float.intBitsToFloat(data[base + 1]);
            float z = Float.intBitsToFloat(data[base + 2]);
            float r = red, g = green, b = blue;
            if (useQuadColor) {
                int abgr = data[base + 3];
                r *= (abgr & 255) / 255.0F;
                g *= (abgr >> 8 & 255) / 255.0F;
                b *= (abgr >> 16 & 255) / 255.0F;
            }
            float shade = brightness[i];
            Vector4f pos = pose.m_252922_().transform(new Vector4f(x, y, z, 1.0F));
            m_5954_(pos.x(), pos.y(), pos.z(), r * shade, g * shade, b * shade, 1.0F,
                    Float.intBitsToFloat(data[base + 4]), Float.intBitsToFloat(data[base + 5]), overlay, lights[i],
                    normal.x(), normal.y(), normal.z());
        }
    }

    /**
     * The alpha argument is ignored here, and every vertex gets alpha 1.0F, whereas the library's
     * version passes alpha on to each vertex.
     */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int light, int overlay, boolean readExistingColor) {
        m_85995_(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue,
                new int[] {light, light, light, light}, overlay, readExistingColor);
    }

    default VertexConsumer vertex(double x, double y, double z) {
        return m_5483_(x, y, z);
    }

    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
        return m_252986_(matrix, x, y, z);
    }

    default VertexConsumer color(int red, int green, int blue, int alpha) {
        return m_6122_(red, green, blue, alpha);
    }

    default VertexConsumer color(float red, float green, float blue, float alpha) {
        return m_85950_(red, green, blue, alpha);
    }

    default VertexConsumer uv(float u, float v) {
        return m_7421_(u, v);
    }

    default void endVertex() {
        m_5752_();
    }
}
