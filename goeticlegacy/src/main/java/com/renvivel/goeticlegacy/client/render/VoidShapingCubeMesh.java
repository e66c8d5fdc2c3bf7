/*
 * Builds the block-space geometry for the void shaping cube's top. Every box here is an
 * axis-aligned cube centred at (8, 6, 8) in sixteenths of a block. Public entry points fix the box
 * sizes and pass them to one of three emitters: textured cubes with per-face normals, shader cubes
 * with radial normals and fixed white colour, or flat colour cubes with position and colour only.
 * Each emitter walks the six Directions and takes the four corners of each face from faceVertices.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class VoidShapingCubeMesh {
    /**
     * Each row is {min x and z, min y, max x and z, max y} for one shell, from inner to outer. The
     * edges are 5.2, 5.6 and 6.2 pixels, and each row spans the same length on all three axes, so
     * every shell is a true cube centred at y = 6/16.
     */
    private static final float[][] SHELL_BOUNDS = {
            {5.4F / 16.0F, 3.4F / 16.0F, 10.6F / 16.0F, 8.6F / 16.0F},
            {5.2F / 16.0F, 3.2F / 16.0F, 10.8F / 16.0F, 8.8F / 16.0F},
            {4.9F / 16.0F, 2.9F / 16.0F, 11.1F / 16.0F, 9.1F / 16.0F}
    };
    /**
     * The background box is a 5-pixel cube (5.5 to 10.5 on x and z, 3.5 to 8.5 on y), just inside
     * the innermost 5.2-pixel shell and sharing its centre.
     */
    private static final float BACKGROUND_MIN_XZ = 5.5F / 16.0F;
    private static final float BACKGROUND_MIN_Y = 3.5F / 16.0F;
    private static final float BACKGROUND_MAX_XZ = 10.5F / 16.0F;
    private static final float BACKGROUND_MAX_Y = 8.5F / 16.0F;

    private VoidShapingCubeMesh() {
    }

    static void renderTexturedShells(
            VertexConsumer consumer,
            PoseStack.Pose pose,
            int packedLight,
            int packedOverlay,
            int red,
            int green,
            int blue
    ) {
        for (int index = 0; index < SHELL_BOUNDS.length; index++) {
            float[] bounds = SHELL_BOUNDS[index];
            // Each shell gets its own 0.25-pixel texture square. Index 0 maps 5.25/16 to 5.5/16,
            // index 1 maps 5.5/16 to 5.75/16, and index 2 maps 5.75/16 to 6/16.
            float vMin = (5.25F + (index * 0.25F)) / 16.0F;
            float vMax = vMin + (0.25F / 16.0F);
            // bounds[0] and bounds[2] are reused for both x and z, which keeps the shell cubic;
            // inward is always true for shells.
            emitTexturedCube(consumer, pose.m_252922_(), pose.m_252943_(),
                    bounds[0], bounds[1], bounds[0], bounds[2], bounds[3], bounds[2],
                    vMin, vMax, packedLight, packedOverlay, red, green, blue, true);
        }
    }

    static void renderBackground(VertexConsumer consumer, PoseStack.Pose pose) {
        emitShaderCube(consumer, pose.m_252922_(), pose.m_252943_(),
                BACKGROUND_MIN_XZ, BACKGROUND_MIN_Y, BACKGROUND_MIN_XZ,
                BACKGROUND_MAX_XZ, BACKGROUND_MAX_Y, BACKGROUND_MAX_XZ,
                true);
    }

    static void renderCore(VertexConsumer consumer, PoseStack.Pose pose) {
        // The core is a 3.4-pixel cube (6.3 to 9.7 on x and z, 4.3 to 7.7 on y) around the same
        // centre and drawn with outward winding, while the background is drawn inward.
        emitShaderCube(consumer, pose.m_252922_(), pose.m_252943_(),
                6.3F / 16.0F, 4.3F / 16.0F, 6.3F / 16.0F,
                9.7F / 16.0F, 7.7F / 16.0F, 9.7F / 16.0F,
                false);
    }

    static void renderSolidCore(VertexConsumer consumer, PoseStack.Pose pose, int red, int green, int blue, boolean inward) {
        // Uses the same box as renderCore, but only the pose matrix is passed because
        // emitColorCube writes no normals.
        emitColorCube(consumer, pose.m_252922_(),
                6.3F / 16.0F, 4.3F / 16.0F, 6.3F / 16.0F,
                9.7F / 16.0F, 7.7F / 16.0F, 9.7F / 16.0F,
                red, green, blue, inward);
    }

    static void renderSolidBackground(VertexConsumer consumer, PoseStack.Pose pose, int red, int green, int blue) {
        emitColorCube(consumer, pose.m_252922_(),
                BACKGROUND_MIN_XZ, BACKGROUND_MIN_Y, BACKGROUND_MIN_XZ,
                BACKGROUND_MAX_XZ, BACKGROUND_MAX_Y, BACKGROUND_MAX_XZ,
                red, green, blue, true);
    }

    private static void emitShaderCube(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            boolean inward
    ) {
        for (Direction direction : Direction.values()) {
            float[][] vertices = faceVertices(direction, minX, minY, minZ, maxX, maxY, maxZ);
            // Each face is written as two triangles sharing corners 0 and 2, so each face emits
            // six vertices. The inward order keeps the faceVertices winding, and the outward order
            // reverses it so the face turns the other way.
            int[] quad = inward ? new int[]{0, 1, 2, 0, 2, 3} : new int[]{0, 2, 1, 0, 3, 2};
            for (int index : quad) {
                float[] vertex = vertices[index];
                // The centre is the same for every vertex of the cube; it is only the origin for
                // the radial normal below.
                float centerX = (minX + maxX) * 0.5F;
                float centerY = (minY + maxY) * 0.5F;
                float centerZ = (minZ + maxZ) * 0.5F;
                // Normals point radially away from the cube center
                float dx = vertex[0] - centerX;
                float dy = vertex[1] - centerY;
                float dz = vertex[2] - centerZ;
                // Every vertex is a cube corner, so each normal is a diagonal. For the background
                // corner (5.5, 3.5, 5.5)/16 against centre (8, 6, 8)/16, d = (-2.5, -2.5,
                // -2.5)/16, which normalises to about (-0.577, -0.577, -0.577). These normals
                // ignore the inward flag.
                float inverseLength = (float) (1.0D / Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)));
                // Colour is fixed white, UV is (0, 0), and overlay and light are fixed constants,
                // so the cube's whole appearance comes from the shader bound by the render type.
                consumer.m_252986_(pose, vertex[0], vertex[1], vertex[2])
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(0.0F, 0.0F)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(normal, dx * inverseLength, dy * inverseLength, dz * inverseLength)
                        .m_5752_();
            }
        }
    }

    private static void emitTexturedCube(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            float vMin,
            float vMax,
            int packedLight,
            int packedOverlay,
            int red,
            int green,
            int blue,
            boolean inward
    ) {
        // All four corners of every face sample the same square from (vMin, vMin) to (vMax, vMax).
        // Both u and v are taken from the vMin/vMax pair, so renderTexturedShells picks the square
        // by its index.
        float[][] uvs = {
                {vMin, vMax},
                {vMin, vMin},
                {vMax, vMin},
                {vMax, vMax}
        };
        for (Direction direction : Direction.values()) {
            float[][] vertices = faceVertices(direction, minX, minY, minZ, maxX, maxY, maxZ);
            // These faces are written as four-vertex quads rather than triangles. The outward
            // order 0, 3, 2, 1 reverses the winding while keeping corner 0 first.
            int[] ordering = inward ? new int[]{0, 1, 2, 3} : new int[]{0, 3, 2, 1};
            for (int index = 0; index < 4; index++) {
                float[] vertex = vertices[ordering[index]];
                float[] uv = uvs[index];
                // Inward faces get the negated face normal so it points toward the cube centre and
                // matches the reversed facing. For example, an inward UP face gets the normal (0,
                // -1, 0).
                float sign = inward ? -1.0F : 1.0F;
                consumer.m_252986_(pose, vertex[0], vertex[1], vertex[2])
                        .m_6122_(red, green, blue, 255)
                        .m_7421_(uv[0], uv[1])
                        .m_86008_(packedOverlay)
                        .m_85969_(packedLight)
                        .m_252939_(normal,
                                direction.m_122429_() * sign,
                                direction.m_122430_() * sign,
                                direction.m_122431_() * sign)
                        .m_5752_();
            }
        }
    }

    private static void emitColorCube(
            VertexConsumer consumer,
            Matrix4f pose,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ,
            int red,
            int green,
            int blue,
            boolean inward
    ) {
        for (Direction direction : Direction.values()) {
            float[][] vertices = faceVertices(direction, minX, minY, minZ, maxX, maxY, maxZ);
            // Same triangle split and winding rule as emitShaderCube; only position and opaque
            // colour are written.
            int[] ordering = inward ? new int[]{0, 1, 2, 0, 2, 3} : new int[]{0, 2, 1, 0, 3, 2};
            for (int index : ordering) {
                float[] vertex = vertices[index];
                consumer.m_252986_(pose, vertex[0], vertex[1], vertex[2])
                        .m_6122_(red, green, blue, 255)
                        .m_5752_();
            }
        }
    }

    private static float[][] faceVertices(Direction direction, float minX, float minY, float minZ,
                                          float maxX, float maxY, float maxZ) {
        // Returns four new corners on the face's plane in a fixed order that emitTexturedCube and
        // the triangle emitters rely on for winding. The switch covers all six Directions, so
        // every call returns exactly four vertices.
        return switch (direction) {
            case DOWN -> new float[][]{{minX, minY, maxZ}, {maxX, minY, maxZ},
                    {maxX, minY, minZ}, {minX, minY, minZ}};
            case UP -> new float[][]{{minX, maxY, minZ}, {maxX, maxY, minZ},
                    {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
            case NORTH -> new float[][]{{maxX, minY, minZ}, {maxX, maxY, minZ},
                    {minX, maxY, minZ}, {minX, minY, minZ}};
            case SOUTH -> new float[][]{{minX, minY, maxZ}, {minX, maxY, maxZ},
                    {maxX, maxY, maxZ}, {maxX, minY, maxZ}};
            case WEST -> new float[][]{{minX, minY, minZ}, {minX, maxY, minZ},
                    {minX, maxY, maxZ}, {minX, minY, maxZ}};
            case EAST -> new float[][]{{maxX, minY, maxZ}, {maxX, maxY, maxZ},
                    {maxX, maxY, minZ}, {maxX, minY, minZ}};
        };
    }
}
