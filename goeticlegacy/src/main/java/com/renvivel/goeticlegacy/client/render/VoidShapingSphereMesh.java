/*
 * Builds fixed triangle meshes once, when the class loads: a 24×12 UV sphere for the orb, a
 * coarser and slightly larger 12×6 sphere, and a flat 48-segment ring in the XZ plane. Each
 * builder walks a parameter grid and turns each cell into two triangles through triangle and
 * vertex. Every vertex is packed as eight floats into a list, which Mesh copies into a flat array.
 * A renderer calls the Mesh method that matches its VertexConsumer's format, and that method
 * streams the stored vertices in order with no index buffer, so each three consecutive vertices
 * form one triangle.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;
import org.joml.Vector4f;

final class VoidShapingSphereMesh {
    static final float ORB_RADIUS = 0.143F;

    /**
     * 1728 vertices: 24 longitude × 12 latitude cells, two triangles per cell, three vertices per
     * triangle.
     */
    static final Mesh ORB = sphere(24, 12, ORB_RADIUS);
    /**
     * Radius 0.17 exceeds ORB_RADIUS, so around the same origin this shell encloses the orb; its
     * 12×6 cells give 432 vertices.
     */
    static final Mesh GLASS = sphere(12, 6, 0.17F);
    /**
     * 48 segments × 4 triangles × 3 gives 576 vertices, with outer radius 0.275 and inner radius
     * 0.158.
     */
    static final Mesh DISC = annulus(48, 0.275F, 0.158F);

    /**
     * Must equal the outer radius passed to annulus for DISC, so that renderDisc maps the outer
     * edge to texture coordinates of ±1.
     */
    private static final float DISC_RADIUS = 0.275F;

    private VoidShapingSphereMesh() {}

    static final class Mesh {
        // Floats per vertex: position (3), normal (3), uv (2)
        private static final int STRIDE = 8;
        private final float[] vertices;

        /**
         * Unboxes the builder's list into a primitive array. Every render loop steps by STRIDE and
         * reads eight slots, so the size must be a multiple of eight; the builders keep this by
         * always appending whole eight-float vertices.
         */
        private Mesh(List<Float> data) {
            vertices = new float[data.size()];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = data.get(i);
            }
        }

        /**
         * Emits only the position and one flat color, skipping the stored normals and UVs.
         */
        void renderColor(VertexConsumer vertex, PoseStack.Pose pose, int red, int green, int blue, int alpha) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                vertex.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_6122_(red, green, blue, alpha)
                        .m_5752_();
            }
        }

        void renderEntity(VertexConsumer vertex, PoseStack.Pose pose, int light, int overlay) {
            // Allocated once per call and overwritten for each vertex, rather than allocated per
            // vertex.
            Vector4f location = new Vector4f();
            Vector3f normal = new Vector3f();
            for (int i = 0; i < vertices.length; i += STRIDE) {
                location.set(vertices[i], vertices[i + 1], vertices[i + 2], 1.0F).mul(pose.m_252922_());
                // Unlike renderWindow, the normal is also transformed, by the pose's 3×3 matrix
                // from m_252943_.
                normal.set(vertices[i + 3], vertices[i + 4], vertices[i + 5]).mul(pose.m_252943_());
                vertex.m_5954_(
                        location.x(),
                        location.y(),
                        location.z(),
                        1.0F,
                        1.0F,
                        1.0F,
                        1.0F,
                        vertices[i + 6],
                        vertices[i + 7],
                        overlay,
                        light,
                        normal.x(),
                        normal.y(),
                        normal.z());
            }
        }

        /**
         * Uses the same vertex layout as renderEntity, but sends the normals as stored in model
         * space, not transformed by the pose.
         */
        void renderWindow(VertexConsumer vertex, PoseStack.Pose pose, int light, int overlay) {
            Vector4f location = new Vector4f();
            for (int i = 0; i < vertices.length; i += STRIDE) {
                location.set(vertices[i], vertices[i + 1], vertices[i + 2], 1.0F).mul(pose.m_252922_());
                vertex.m_5954_(
                        location.x(),
                        location.y(),
                        location.z(),
                        1.0F,
                        1.0F,
                        1.0F,
                        1.0F,
                        vertices[i + 6],
                        vertices[i + 7],
                        overlay,
                        light,
                        vertices[i + 3],
                        vertices[i + 4],
                        vertices[i + 5]);
            }
        }

        void renderArc(VertexConsumer vertex, PoseStack.Pose pose) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                // For DISC vertices the v slot holds the band marker from annulus: 0 at the outer
                // edge, 0.55 on the middle circle, 1 at the inner edge.
                float inward = vertices[i + 7];
                // The outer edge gets alpha 0.92 (235 of 255), the middle circle 0.46 (117), and
                // the inner edge 0, so the band fades toward the hole.
                float alpha = inward < 0.01F ? 0.92F : (inward < 0.75F ? 0.46F : 0.0F);
                // Color darkens inward. The outer edge is 220,178,255; the middle is 220-0.55*54 =
                // 190.3 → 190, giving 190,130,245; the inner edge is 166,90,237.
                int red = Math.round(220.0F - inward * 54.0F);
                int green = Math.round(178.0F - inward * 88.0F);
                int blue = Math.round(255.0F - inward * 18.0F);
                vertex.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_6122_(red, green, blue, Math.round(alpha * 255.0F))
                        .m_5752_();
            }
        }

        void renderDisc(VertexConsumer vertex, PoseStack.Pose pose) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                // Texture coordinates come from the XZ position divided by DISC_RADIUS, and the
                // stored UVs are ignored. The outer edge spans -1 to 1 and the inner edge reaches
                // about ±0.575 (0.158 / 0.275).
                vertex.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                        .m_7421_(vertices[i] / DISC_RADIUS, vertices[i + 2] / DISC_RADIUS)
                        .m_6122_(255, 255, 255, 255)
                        .m_5752_();
            }
        }
    }

    private static Mesh sphere(int longitudeSegments, int latitudeSegments, float radius) {
        // The capacity is exact, since each cell adds six vertices of STRIDE floats.
        List<Float> data = new ArrayList<>(longitudeSegments * latitudeSegments * 6 * Mesh.STRIDE);
        for (int latitude = 0; latitude < latitudeSegments; latitude++) {
            float v0 = (float) latitude / latitudeSegments;
            float v1 = (float) (latitude + 1) / latitudeSegments;
            // The latitude angle runs from -π/2 at the bottom pole (y = -radius) to π/2 at the top
            // pole.
            float theta0 = (float) (-Math.PI / 2.0 + Math.PI * v0);
            float theta1 = (float) (-Math.PI / 2.0 + Math.PI * v1);
            for (int longitude = 0; longitude < longitudeSegments; longitude++) {
                float u0 = (float) longitude / longitudeSegments;
                // On the last column u1 is 1.0 and phi1 is 2π, so the seam repeats the first
                // column's positions with u at 1 instead of 0. This lets textures wrap without
                // interpolating back across the whole range.
                float u1 = (float) (longitude + 1) / longitudeSegments;
                float phi0 = (float) (Math.PI * 2.0 * u0);
                float phi1 = (float) (Math.PI * 2.0 * u1);
                float[] p00 = spherePoint(theta0, phi0, radius, u0, v0);
                float[] p01 = spherePoint(theta0, phi1, radius, u1, v0);
                float[] p10 = spherePoint(theta1, phi0, radius, u0, v1);
                float[] p11 = spherePoint(theta1, phi1, radius, u1, v1);
                // In the bottom and top rows, the two vertices on the pole collapse to one point
                // up to float rounding, so one of that cell's triangles has near-zero area.
                triangle(data, p00, p10, p11);
                triangle(data, p00, p11, p01);
            }
        }
        return new Mesh(data);
    }

    /**
     * The unit direction doubles as the normal and is scaled by radius to give the position; u and
     * v pass through into the last two slots.
     */
    private static float[] spherePoint(float theta, float phi, float radius, float u, float v) {
        float horizontal = (float) Math.cos(theta);
        float nx = horizontal * (float) Math.cos(phi);
        float ny = (float) Math.sin(theta);
        float nz = horizontal * (float) Math.sin(phi);
        return new float[]{nx * radius, ny * radius, nz * radius, nx, ny, nz, u, v};
    }

    /**
     * Builds a tube ring around the Y axis, with phi going around the ring and theta around the
     * tube's cross-section. Each cell is split into two triangles in the same order sphere uses.
     */
    private static Mesh torus(int ringSegments, int tubeSegments, float majorRadius, float tubeRadius) {
        List<Float> data = new ArrayList<>(ringSegments * tubeSegments * 6 * Mesh.STRIDE);
        for (int ring = 0; ring < ringSegments; ring++) {
            float u0 = (float) ring / ringSegments;
            float u1 = (float) (ring + 1) / ringSegments;
            float phi0 = (float) (Math.PI * 2.0 * u0);
            float phi1 = (float) (Math.PI * 2.0 * u1);
            for (int tube = 0; tube < tubeSegments; tube++) {
                float v0 = (float) tube / tubeSegments;
                float v1 = (float) (tube + 1) / tubeSegments;
                float theta0 = (float) (Math.PI * 2.0 * v0);
                float theta1 = (float) (Math.PI * 2.0 * v1);
                float[] p00 = torusPoint(phi0, theta0, majorRadius, tubeRadius, u0, v0);
                float[] p01 = torusPoint(phi0, theta1, majorRadius, tubeRadius, u0, v1);
                float[] p10 = torusPoint(phi1, theta0, majorRadius, tubeRadius, u1, v0);
                float[] p11 = torusPoint(phi1, theta1, majorRadius, tubeRadius, u1, v1);
                triangle(data, p00, p10, p11);
                triangle(data, p00, p11, p01);
            }
        }
        return new Mesh(data);
    }

    private static Mesh annulus(int segments, float outerRadius, float innerRadius) {
        List<Float> data = new ArrayList<>(segments * 4 * 3 * Mesh.STRIDE);
        // For DISC this is 0.158 + 0.117 * 0.42 ≈ 0.207, which splits the ring into a narrower
        // inner band and a wider outer band.
        float middleRadius = innerRadius + (outerRadius - innerRadius) * 0.42F;
        for (int segment = 0; segment < segments; segment++) {
            float u0 = (float) segment / segments;
            float u1 = (float) (segment + 1) / segments;
            float phi0 = (float) (Math.PI * 2.0 * u0);
            float phi1 = (float) (Math.PI * 2.0 * u1);
            float[] outer0 = ringPoint(phi0, outerRadius, u0, 0.0F);
            float[] outer1 = ringPoint(phi1, outerRadius, u1, 0.0F);
            float[] middle0 = ringPoint(phi0, middleRadius, u0, 0.55F);
            float[] middle1 = ringPoint(phi1, middleRadius, u1, 0.55F);
            float[] inner0 = ringPoint(phi0, innerRadius, u0, 1.0F);
            float[] inner1 = ringPoint(phi1, innerRadius, u1, 1.0F);
            // These first two triangles fill the outer band between the outer and middle circles;
            // the next two fill the inner band.
            triangle(data, outer0, middle0, middle1);
            triangle(data, outer0, middle1, outer1);
            triangle(data, middle0, inner0, inner1);
            triangle(data, middle0, inner1, middle1);
        }
        return new Mesh(data);
    }

    private static float[] ringPoint(float phi, float radius, float u, float inward) {
        // Points lie flat at y = 0 with an upward normal, and the last slot carries the inward
        // marker instead of a texture v.
        return new float[]{radius * (float) Math.cos(phi), 0.0F, radius * (float) Math.sin(phi), 0.0F, 1.0F, 0.0F, u, inward};
    }

    private static float[] torusPoint(float phi, float theta, float majorRadius, float tubeRadius, float u, float v) {
        float cosPhi = (float) Math.cos(phi);
        float sinPhi = (float) Math.sin(phi);
        float cosTheta = (float) Math.cos(theta);
        float sinTheta = (float) Math.sin(theta);
        // Gives the distance from the Y axis: the major radius plus the tube offset, largest on
        // the outer side where cos theta is 1.
        float radial = majorRadius + tubeRadius * cosTheta;
        float nx = cosPhi * cosTheta;
        float ny = sinTheta;
        float nz = sinPhi * cosTheta;
        return new float[]{radial * cosPhi, tubeRadius * sinTheta, radial * sinPhi, nx, ny, nz, u, v};
    }

    /**
     * Appends the vertices in the order given, and that order sets the triangle's winding.
     */
    private static void triangle(List<Float> data, float[] a, float[] b, float[] c) {
        vertex(data, a);
        vertex(data, b);
        vertex(data, c);
    }

    /**
     * Copies every float of the point array, so each array must hold exactly STRIDE values, as
     * every point builder here returns.
     */
    private static void vertex(List<Float> data, float[] vertex) {
        for (float value : vertex) {
            data.add(value);
        }
    }
}
