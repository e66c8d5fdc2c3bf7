/*
 * Builds fixed triangle meshes for spheres, flat rings and tori, storing each as a flat float
 * array and replaying it into a vertex consumer. Each generator walks a parameter grid and turns
 * every cell into two triangles through triangle and vertex. The boxed float list then goes to the
 * Mesh constructor, which unboxes it. Every vertex takes eight floats: position, unit normal, then
 * u and v. The Mesh render methods differ only in which of those values they forward and what
 * colour they write, sending three vertices per triangle in storage order with no indices.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

final class VoidShapingSphereMesh {
    static final float ORB_RADIUS = 0.143F;

    /**
     * 24 by 12 cells at two triangles each gives 1728 vertices, or 13824 floats. GLASS is coarser
     * at 432 vertices, and its larger radius places its surface outside the orb's when both share
     * an origin.
     */
    static final Mesh ORB = sphere(24, 12, ORB_RADIUS);
    static final Mesh GLASS = sphere(12, 6, 0.17F);

    private static final float DISC_RADIUS = 0.275F;
    /**
     * 48 segments of four triangles give 576 vertices lying in the XZ plane between radius 0.158
     * and 0.275.
     */
    static final Mesh DISC = annulus(48, DISC_RADIUS, 0.158F);

    private VoidShapingSphereMesh() {}

    static final class Mesh {
        /**
         * Slots 0 to 2 hold position, 3 to 5 the normal and 6 to 7 u and v, as laid out by the
         * point helpers.
         */
        private static final int STRIDE = 8;
        private final float[] vertices;

        /**
         * The array is never written after this copy, so the shared static meshes keep fixed
         * contents.
         */
        private Mesh(List<Float> data) {
            vertices = new float[data.size()];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = data.get(i);
            }
        }

        /**
         * Writes only position and one uniform colour per vertex; normals and texture coordinates
         * are skipped.
         */
        void renderColor(VertexConsumer vertexConsumer, PoseStack.Pose pose, int red, int green, int blue, int alpha) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                vertexConsumer.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_6122_(red, green, blue, alpha)
                    .m_5752_();
            }
        }

        /**
         * Colour is fixed opaque white. Texture coordinates come from slots 6 and 7, and the
         * normal from slots 3 to 5 is passed together with pose.m_252943_().
         */
        void renderEntity(VertexConsumer vertexConsumer, PoseStack.Pose pose, int packedLight, int packedOverlay) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                vertexConsumer.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(vertices[i + 6], vertices[i + 7])
                    .m_86008_(packedOverlay)
                    .m_85969_(packedLight)
                    .m_252939_(pose.m_252943_(), vertices[i + 3], vertices[i + 4], vertices[i + 5])
                    .m_5752_();
            }
        }

        void renderWindow(VertexConsumer vertexConsumer, PoseStack.Pose pose, int packedLight, int packedOverlay) {
            // Unlike renderEntity, normals are written without the pose's normal matrix.
            for (int i = 0; i < vertices.length; i += STRIDE) {
                vertexConsumer.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(vertices[i + 6], vertices[i + 7])
                    .m_86008_(packedOverlay)
                    .m_85969_(packedLight)
                    .m_5601_(vertices[i + 3], vertices[i + 4], vertices[i + 5])
                    .m_5752_();
            }
        }

        void renderArc(VertexConsumer vertexConsumer, PoseStack.Pose pose) {
            // The v coordinate holds how far inward the vertex lies; colour and opacity fade towards the inner edge.
            for (int i = 0; i < vertices.length; i += STRIDE) {
                float dist = vertices[i + 7];
                // Matches the annulus's inward values: 0 gives alpha 0.92 (235), 0.55 gives 0.46
                // (117), and the inner edge at 1.0 gives 0.
                float alpha = dist < 0.01F ? 0.92F : (dist < 0.75F ? 0.46F : 0.0F);
                // At dist 0 the colour is (220, 178, 255), at 0.55 it is (190, 130, 245), and at
                // 1.0 it is (166, 90, 237).
                int red = Math.round(220.0F - dist * 54.0F);
                int green = Math.round(178.0F - dist * 88.0F);
                int blue = Math.round(255.0F - dist * 18.0F);
                vertexConsumer.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_6122_(red, green, blue, Math.round(alpha * 255.0F))
                    .m_5752_();
            }
        }

        void renderDisc(VertexConsumer vertexConsumer, PoseStack.Pose pose) {
            for (int i = 0; i < vertices.length; i += STRIDE) {
                // The stored u and v are ignored here. Texture coordinates are position divided by
                // the outer radius, so (0.275, 0, 0) maps to (1, 0), and the inner edge sits at a
                // length of about 0.575.
                vertexConsumer.m_252986_(pose.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                    .m_7421_(vertices[i] / DISC_RADIUS, vertices[i + 2] / DISC_RADIUS)
                    .m_6122_(255, 255, 255, 255)
                    .m_5752_();
            }
        }
    }

    private static Mesh sphere(int longitudeSegments, int latitudeSegments, float radius) {
        // The capacity matches the output exactly: cells times six vertices times eight floats.
        List<Float> data = new ArrayList<>(longitudeSegments * latitudeSegments * 6 * 8);
        for (int lat = 0; lat < latitudeSegments; lat++) {
            float v0 = (float) lat / latitudeSegments;
            float v1 = (float) (lat + 1) / latitudeSegments;
            // Theta runs from minus pi/2 at v = 0, the bottom pole at y = -radius, up to plus pi/2
            // at v = 1. In the pole rows a and b, or c and d, nearly coincide, so one triangle of
            // each cell there has almost no area.
            float theta0 = (float) (-Math.PI / 2.0D + Math.PI * v0);
            float theta1 = (float) (-Math.PI / 2.0D + Math.PI * v1);
            for (int lon = 0; lon < longitudeSegments; lon++) {
                float u0 = (float) lon / longitudeSegments;
                float u1 = (float) (lon + 1) / longitudeSegments;
                // The last column reaches u = 1 at the same position as u = 0. The seam therefore
                // carries its own texture coordinate rather than wrapping back.
                float phi0 = (float) (2.0D * Math.PI * u0);
                float phi1 = (float) (2.0D * Math.PI * u1);
                float[] a = spherePoint(theta0, phi0, radius, u0, v0);
                float[] b = spherePoint(theta0, phi1, radius, u1, v0);
                float[] c = spherePoint(theta1, phi0, radius, u0, v1);
                float[] d = spherePoint(theta1, phi1, radius, u1, v1);
                // Each quad is split along its a to d diagonal, and both halves keep the same
                // winding order.
                triangle(data, a, c, d);
                triangle(data, a, d, b);
            }
        }
        return new Mesh(data);
    }

    /**
     * The unit normal is computed first and then scaled, so the position is always the normal
     * times the radius. For example, theta 0 and phi 0 give (radius, 0, 0) with normal (1, 0, 0).
     */
    private static float[] spherePoint(float theta, float phi, float radius, float u, float v) {
        float cosTheta = (float) Math.cos(theta);
        float nx = cosTheta * (float) Math.cos(phi);
        float ny = (float) Math.sin(theta);
        float nz = cosTheta * (float) Math.sin(phi);
        return new float[] {nx * radius, ny * radius, nz * radius, nx, ny, nz, u, v};
    }

    /**
     * Builds a torus around the Y axis. Here u advances along the ring and v around the tube, and
     * cells are split into triangles the same way as in sphere.
     */
    private static Mesh torus(int ringSegments, int tubeSegments, float ringRadius, float tubeRadius) {
        List<Float> data = new ArrayList<>(ringSegments * tubeSegments * 6 * 8);
        for (int ring = 0; ring < ringSegments; ring++) {
            float u0 = (float) ring / ringSegments;
            float u1 = (float) (ring + 1) / ringSegments;
            float phi0 = (float) (2.0D * Math.PI * u0);
            float phi1 = (float) (2.0D * Math.PI * u1);
            for (int tube = 0; tube < tubeSegments; tube++) {
                float v0 = (float) tube / tubeSegments;
                float v1 = (float) (tube + 1) / tubeSegments;
                float theta0 = (float) (2.0D * Math.PI * v0);
                float theta1 = (float) (2.0D * Math.PI * v1);
                float[] a = torusPoint(phi0, theta0, ringRadius, tubeRadius, u0, v0);
                float[] b = torusPoint(phi0, theta1, ringRadius, tubeRadius, u0, v1);
                float[] c = torusPoint(phi1, theta0, ringRadius, tubeRadius, u1, v0);
                float[] d = torusPoint(phi1, theta1, ringRadius, tubeRadius, u1, v1);
                triangle(data, a, c, d);
                triangle(data, a, d, b);
            }
        }
        return new Mesh(data);
    }

    private static Mesh annulus(int segments, float outerRadius, float innerRadius) {
        List<Float> data = new ArrayList<>(segments * 12 * 8);
        // With the DISC values this gives 0.158 + 0.117 * 0.42, about 0.207, which puts the middle
        // ring 42 percent of the way out.
        float middleRadius = innerRadius + (outerRadius - innerRadius) * 0.42F;
        for (int i = 0; i < segments; i++) {
            float u0 = (float) i / segments;
            float u1 = (float) (i + 1) / segments;
            float phi0 = (float) (2.0D * Math.PI * u0);
            float phi1 = (float) (2.0D * Math.PI * u1);
            // The last argument lands in the v slot, which renderArc reads as the inward distance.
            float[] outer0 = ringPoint(phi0, outerRadius, u0, 0.0F);
            float[] outer1 = ringPoint(phi1, outerRadius, u1, 0.0F);
            float[] middle0 = ringPoint(phi0, middleRadius, u0, 0.55F);
            float[] middle1 = ringPoint(phi1, middleRadius, u1, 0.55F);
            float[] inner0 = ringPoint(phi0, innerRadius, u0, 1.0F);
            float[] inner1 = ringPoint(phi1, innerRadius, u1, 1.0F);
            // The outer band, between the outer and middle rings, comes first, followed by the
            // inner band, each as two triangles per segment.
            triangle(data, outer0, middle0, middle1);
            triangle(data, outer0, middle1, outer1);
            triangle(data, middle0, inner0, inner1);
            triangle(data, middle0, inner1, middle1);
        }
        return new Mesh(data);
    }

    /**
     * Every point lies at y = 0 with normal +Y, so the ring is flat and faces up.
     */
    private static float[] ringPoint(float phi, float radius, float u, float inward) {
        return new float[] {
            (float) Math.cos(phi) * radius,
            0.0F,
            (float) Math.sin(phi) * radius,
            0.0F,
            1.0F,
            0.0F,
            u,
            inward
        };
    }

    private static float[] torusPoint(float phi, float theta, float ringRadius, float tubeRadius, float u, float v) {
        float cosPhi = (float) Math.cos(phi);
        float sinPhi = (float) Math.sin(phi);
        float cosTheta = (float) Math.cos(theta);
        float sinTheta = (float) Math.sin(theta);
        // This is the distance from the Y axis. The normal points from the tube's centre line to
        // the surface point.
        float radius = ringRadius + tubeRadius * cosTheta;
        float nx = cosPhi * cosTheta;
        float ny = sinTheta;
        float nz = sinPhi * cosTheta;
        return new float[] {radius * cosPhi, tubeRadius * sinTheta, radius * sinPhi, nx, ny, nz, u, v};
    }

    private static void triangle(List<Float> data, float[] a, float[] b, float[] c) {
        vertex(data, a);
        vertex(data, b);
        vertex(data, c);
    }

    /**
     * All components are appended in order, so each array must hold exactly STRIDE floats. Every
     * point helper here returns eight.
     */
    private static void vertex(List<Float> data, float[] vertex) {
        for (float component : vertex) {
            data.add(component);
        }
    }
}
