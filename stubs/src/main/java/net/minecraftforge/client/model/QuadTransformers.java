// Stand-in for Forge's net.minecraftforge.client.model.QuadTransformers (host type; only what the mod uses).
package net.minecraftforge.client.model;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.math.Transformation;

public class QuadTransformers {
    /** Moves each vertex position by the transformation and turns each normal with it. */
    public static IQuadTransformer applying(Transformation transform) {
        // Forge returns a transformer that does nothing for the identity transformation; this stub
        // still rewrites every vertex.
        Matrix4f matrix = new Matrix4f(transform.m_252783_());
        Matrix3f normalMatrix = new Matrix3f(matrix).invert().transpose();
        return quad -> {
            int[] vertices = quad.m_111303_();
            for (int i = 0; i + IQuadTransformer.STRIDE <= vertices.length; i += IQuadTransformer.STRIDE) {
                int p = i + IQuadTransformer.POSITION;
                Vector4f pos = new Vector4f(Float.intBitsToFloat(vertices[p]), Float.intBitsToFloat(vertices[p + 1]),
                        Float.intBitsToFloat(vertices[p + 2]), 1.0F);
                matrix.transform(pos);
                // Forge always divides by w; here a w of zero is skipped.
                if (pos.w != 0.0F && pos.w != 1.0F) pos.div(pos.w);
                vertices[p] = Float.floatToRawIntBits(pos.x);
                vertices[p + 1] = Float.floatToRawIntBits(pos.y);
                vertices[p + 2] = Float.floatToRawIntBits(pos.z);
                int packed = vertices[i + IQuadTransformer.NORMAL];
                if ((packed & 0xFFFFFF) != 0) {
                    Vector3f normal = new Vector3f((byte) packed / 127.0F, (byte) (packed >> 8) / 127.0F, (byte) (packed >> 16) / 127.0F);
                    normalMatrix.transform(normal);
                    if (normal.lengthSquared() > 0) normal.normalize();
                    vertices[i + IQuadTransformer.NORMAL] = (packed & 0xFF000000)
                            | ((int) (normal.x * 127.0F) & 0xFF)
                            | (((int) (normal.y * 127.0F) & 0xFF) << 8)
                            | (((int) (normal.z * 127.0F) & 0xFF) << 16);
                }
            }
        };
    }
}
