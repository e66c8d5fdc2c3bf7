/*
 * Builds the arcane tower weak point out of flat-coloured triangles. Two stacked square boxes form
 * the plinth, and above them sits a four-sided crystal made of a lower pyramid, a middle band and
 * an upper pyramid. Each quad is split into two triangles, and each triangle writes position,
 * colour and, when textured, texture coordinates before ending the vertex. The hit flash lerps the
 * crystal's colours toward white and, when textured, also becomes the vertex alpha.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** Plinth and crystal geometry for the arcane tower weak point. */
public final class SageArcaneTowerCrystalMesh {
    private SageArcaneTowerCrystalMesh() {}

    /**
     * Material readiness picks the render type and is also forwarded as the textured flag for the
     * vertex writer.
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, float flash, boolean plinth) {
        boolean ready = SageArcaneTowerCrystalMaterial.ready();
        VertexConsumer consumer = buffers.m_6299_(ready
                ? SageArcaneTowerCrystalMaterial.surface() : ModRenderTypes.orrerySolid());
        render(pose, consumer, flash, ready);
    }

    public static void render(PoseStack pose, VertexConsumer consumer, float flash, boolean plinth) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The wide base spans heights 0 to 0.18 and the narrower cap 0.18 to 0.25, the height
        // where the crystal's lower point starts.
        box(matrix, consumer, 0.45F, 0.00F, 0.18F, 0.20F, 0.21F, 0.24F, flash, plinth);
        box(matrix, consumer, 0.34F, 0.18F, 0.25F, 0.36F, 0.32F, 0.42F, flash, plinth);
        float lower = 0.4F, radius = 0.28F, middle = 0.64F, tip = 0.92F;
        float[][] southWest = {{-radius, lower, -radius}, {radius, lower, -radius}, {radius, lower, radius}, {-radius, lower, radius}};
        float[][] top = {{-radius, middle, -radius}, {radius, middle, -radius}, {radius, middle, radius}, {-radius, middle, radius}};
        for (int side = 0; side < 4; side++) {
            // Each side: lower pyramid face, middle band, upper pyramid face.
            float scale = 0.82F + side * 0.04F;
            float red = 0.60F * scale + (1.0F - 0.60F * scale) * flash;
            float green = 0.40F * scale + (1.0F - 0.40F * scale) * flash;
            float blue = 0.83F * scale + (1.0F - 0.83F * scale) * flash;
            int next = (side + 1) % 4;
            float shade = plinth ? scale : 1.0F;
            // Textured output replaces the tint with a grey at the side's shade.
            if (plinth) red = green = blue = shade;
            triangle(matrix, consumer, new float[]{0, 0.25F, 0}, southWest[side], southWest[next], red, green, blue, flash, plinth);
            quad(matrix, consumer, southWest[side], top[side], top[next], southWest[next], red, green, blue, flash, plinth);
            triangle(matrix, consumer, top[side], new float[]{0, tip, 0}, top[next], red, green, blue, flash, plinth);
        }
    }

    private static void box(Matrix4f matrix, VertexConsumer consumer, float radius, float min, float max,
                            float red, float green, float blue, float flash, boolean plinth) {
        float[][] p = {{-radius, min, -radius}, {radius, min, -radius}, {radius, min, radius}, {-radius, min, radius},
                {-radius, max, -radius}, {radius, max, -radius}, {radius, max, radius}, {-radius, max, radius}};
        int[][] quads = {{1, 2, 3, 0}, {7, 6, 5, 4}, {4, 5, 1, 0}, {5, 6, 2, 1}, {6, 7, 3, 2}, {7, 4, 0, 3}};
        for (int[] quad : quads) {
            // Textured output forces white here; the triangle writer then swaps green for height
            // inside the plinth zone.
            quad(matrix, consumer, p[quad[0]], p[quad[1]], p[quad[2]], p[quad[3]],
                    plinth ? 1.0F : red, plinth ? 1.0F : green, plinth ? 1.0F : blue, flash, plinth);
        }
    }

    private static void quad(Matrix4f matrix, VertexConsumer consumer, float[] a, float[] b, float[] c, float[] d,
                             float red, float green, float blue, float flash, boolean axial) {
        triangle(matrix, consumer, a, b, c, red, green, blue, flash, axial);
        triangle(matrix, consumer, a, c, d, red, green, blue, flash, axial);
    }

    private static void triangle(Matrix4f matrix, VertexConsumer consumer, float[] a, float[] b, float[] c,
                                 float red, float green, float blue, float flash, boolean textured) {
        float ex = b[0] - a[0], ey = b[1] - a[1], ez = b[2] - a[2];
        float fx = c[0] - a[0], fy = c[1] - a[1], fz = c[2] - a[2];
        // Compares the z and x components of the face normal. Faces mostly along z take texture
        // coordinates from x and y; the others take them from z and y.
        boolean xz = Math.abs(ex * fy - ey * fx) >= Math.abs(ey * fz - ez * fy);
        // Only triangles lying entirely at or below height 0.25 count as plinth geometry, and the
        // horizontal ones among them take x and z as texture coordinates.
        boolean axial = textured && a[1] <= 0.25F && b[1] <= 0.25F && c[1] <= 0.25F;
        boolean flatAxial = axial && a[1] == b[1] && b[1] == c[1];
        for (float[] point : new float[][]{a, b, c}) {
            VertexConsumer vertex = consumer.m_252986_(matrix, point[0], point[1], point[2]);
            // Plinth vertices carry their height as a gradient in the green channel.
            float value = axial ? point[1] / 0.25F : green;
            // Alpha carries the flash only when textured; otherwise every vertex is opaque. Inside
            // the plinth, a vertex at height 0.18 gets green 0.72.
            vertex.m_85950_(red, value, blue, textured ? flash : 1.0F);
            if (textured) consumer.m_7421_(flatAxial ? point[0] : xz ? point[0] : point[2],
                    flatAxial ? point[2] : point[1]);
            consumer.m_5752_();
        }
    }

}
