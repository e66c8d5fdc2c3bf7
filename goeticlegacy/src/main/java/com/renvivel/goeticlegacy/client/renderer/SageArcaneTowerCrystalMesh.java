/*
 * Builds the weak-point crystal from triangles written straight into a vertex consumer: two square
 * plinth boxes, then four sides, each made of a lower fan triangle, a band quad and an upper fan
 * triangle. The buffer-source overload picks the render type from
 * SageArcaneTowerCrystalMaterial.ready() and passes that flag on as ready. The consumer overload
 * does the geometry. box and the side loop both feed quad, which splits into two triangles, and
 * triangle writes each vertex with its colour and, only when ready, with UVs.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Immediate-mode crystal for the tower's weak point: two stacked plinth boxes
 * with a faceted crystal above them. When the flowing crystal material is
 * ready, vertex colours carry shading only and UVs drive the material.
 */
public final class SageArcaneTowerCrystalMesh {
    private SageArcaneTowerCrystalMesh() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, float hit, boolean ready) {
        boolean modelFlow = SageArcaneTowerCrystalMaterial.ready();
        VertexConsumer consumer = buffers.m_6299_(
            modelFlow ? SageArcaneTowerCrystalMaterial.surface() : ModRenderTypes.orrerySolid());

        render(pose, consumer, hit, modelFlow);
    }

    public static void render(PoseStack pose, VertexConsumer consumer, float hit, boolean ready) {
        PoseStack.Pose last = pose.m_85850_();
        Matrix4f mat = last.m_252922_();

        // Lower plinth: half-width .45 from y 0 to .18. The upper plinth, half-width .34, spans
        // .18 to .25, so the boxes stack without a gap and the crystal's bottom point at y .25
        // rests on top.
        box(mat, consumer, .45F, 0, .18F, .20F, .21F, .24F, hit, ready);
        box(mat, consumer, .34F, .18F, .25F, .36F, .32F, .42F, hit, ready);

        // The ring sits at y .40 and the upper ring at .64; the fans close at a bottom point of
        // .25 and a tip of .92.
        float[][] corners = {
            {-.28F, .40F, -.28F}, {.28F, .40F, -.28F}, {.28F, .40F, .28F}, {-.28F, .40F, .28F}};
        float[][] apex = {
            {-.28F, .64F, -.28F}, {.28F, .64F, -.28F}, {.28F, .64F, .28F}, {-.28F, .64F, .28F}};

        for (int i = 0; i < 4; i++) {
            // Each side gets its own brightness, .82, .86, .90 and .94 for i = 0 to 3, which gives
            // the faceted look.
            float shade = .82F + i * .04F;
            float r = .60F * shade;
            float g = .40F * shade;
            float b = .83F * shade;

            // Blends toward white by hit: at i = 0, r = .492, and hit 0.5 turns it into .492 +
            // .508 * .5 = .746.
            r += (1F - r) * hit;
            g += (1F - g) * hit;
            b += (1F - b) * hit;

            // Wraps around so side 3 joins corner 3 back to corner 0.
            int n = (i + 1) % 4;

            float v = ready ? shade : 1F;

            // With the material ready, colour carries only the grey shade and the white blend
            // above is dropped; hit reaches triangle as alpha instead.
            if (ready) {
                r = v;
                g = v;
                b = v;
            }

            triangle(mat, consumer, new float[]{0, .25F, 0}, corners[i], corners[n],
                r, g, b, hit, ready);
            quad(mat, consumer, corners[i], apex[i], apex[n], corners[n], r, g, b, hit, ready);
            triangle(mat, consumer, apex[i], new float[]{0, .92F, 0}, apex[n],
                r, g, b, hit, ready);
        }
    }

    private static void box(
        Matrix4f mat,
        VertexConsumer consumer,
        float half,
        float y0,
        float y1,
        float r,
        float g,
        float b,
        float hit,
        boolean ready
    ) {
        float[][] points = {
            {-half, y0, -half}, {half, y0, -half}, {half, y0, half}, {-half, y0, half},
            {-half, y1, -half}, {half, y1, -half}, {half, y1, half}, {-half, y1, half}
        };
        // Indices 0-3 are the bottom ring and 4-7 the top ring; the index order of each face sets
        // its winding.
        int[][] faces = {{1, 2, 3, 0}, {7, 6, 5, 4}, {4, 5, 1, 0}, {5, 6, 2, 1}, {6, 7, 3, 2}, {7, 4, 0, 3}};

        for (int[] f : faces) {
            // In ready mode the box colours are forced to white, so only UVs and the green height
            // blend vary.
            quad(mat, consumer, points[f[0]], points[f[1]], points[f[2]], points[f[3]],
                ready ? 1F : r, ready ? 1F : g, ready ? 1F : b, hit, ready);
        }
    }

    private static void quad(
        Matrix4f mat,
        VertexConsumer consumer,
        float[] a,
        float[] b,
        float[] c,
        float[] d,
        float r,
        float g,
        float bl,
        float hit,
        boolean ready
    ) {
        // Split along the a-c diagonal, so a, b, c and d must go around the quad in order.
        triangle(mat, consumer, a, b, c, r, g, bl, hit, ready);
        triangle(mat, consumer, a, c, d, r, g, bl, hit, ready);
    }

    private static void triangle(
        Matrix4f mat,
        VertexConsumer consumer,
        float[] a,
        float[] b,
        float[] c,
        float r,
        float g,
        float bl,
        float hit,
        boolean ready
    ) {
        // The summed X and Z spans show which vertical plane the triangle faces more, and this
        // picks the UV axis.
        float edgeX = Math.abs(a[0] - b[0]) + Math.abs(b[0] - c[0]);
        float edgeZ = Math.abs(a[2] - b[2]) + Math.abs(b[2] - c[2]);
        // True only in ready mode for triangles lying wholly at or below y .25, which covers the
        // plinths and the bottom fan.
        boolean lowerNodeface = ready && a[1] <= .25F && b[1] <= .25F && c[1] <= .25F;
        boolean horizontal = a[1] == b[1] && b[1] == c[1];
        for (float[] p : new float[][]{a, b, c}) {
            // On lower faces green is replaced by height / .25: 0 at the base, .72 at y .18 and 1
            // at y .25.
            float blend = lowerNodeface ? p[1] / .25F : p[1];
            consumer.m_252986_(mat, p[0], p[1], p[2])
                .m_85950_(r, lowerNodeface ? blend : g, bl, ready ? hit : 1F);
            if (ready) {
                // Project onto the plane the triangle spans most to get stable UVs.
                float basisX = horizontal && lowerNodeface ? p[0] : edgeX >= edgeZ ? p[0] : p[2];
                // Horizontal lower faces map X and Z; all other faces map the chosen horizontal
                // axis against height.
                float basisY = horizontal && lowerNodeface ? p[2] : p[1];
                consumer.m_7421_(basisX, basisY);
            }
            consumer.m_5752_();
        }
    }
}
