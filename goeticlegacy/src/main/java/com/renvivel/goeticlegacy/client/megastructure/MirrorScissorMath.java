/*
 * Turns a mirror face into the pixel rectangle it covers on a render target. BoundsBuilder grows a
 * box from block faces, each flattened onto its side. project builds a quad from that box,
 * transforms it by viewProjection, clips it to a small positive w, divides to NDC and maps the
 * extent to pixels with a margin, clamped to the target. Faces that are off-screen or behind the
 * eye give EMPTY, while null or invalid bounds give the whole target.
 */
package com.renvivel.goeticlegacy.client.megastructure;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Scissor math for a single mirror face. Bounds and matrix must share an origin. */
final class MirrorScissorMath {
    record PlaneBounds(
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ
    ) {
        /**
         * With no face added, the builder keeps +infinity minimums and -infinity maximums, so this
         * is false and project returns the full target.
         */
        boolean isValid() {
            return minX <= maxX && minY <= maxY && minZ <= maxZ;
        }
    }

    static final class BoundsBuilder {
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        /**
         * Starts from the unit block cube at (bx, by, bz) and collapses it onto the given side.
         * For example, bx=2 with EAST sets both X limits to 3.0, so the box grows by a 1x1 square
         * in the plane x=3.
         */
        void addFace(int bx, int by, int bz, Direction face) {
            var cubeMinX = (double) bx;
            var cubeMinY = (double) by;
            var cubeMinZ = (double) bz;
            var cubeMaxX = bx + 1.0;
            var cubeMaxY = by + 1.0;
            var cubeMaxZ = bz + 1.0;
            switch (face) {
                case WEST -> cubeMaxX = cubeMinX;
                case EAST -> cubeMinX = cubeMaxX;
                case DOWN -> cubeMaxY = cubeMinY;
                case UP -> cubeMinY = cubeMaxY;
                case NORTH -> cubeMaxZ = cubeMinZ;
                case SOUTH -> cubeMinZ = cubeMaxZ;
            }
            minX = Math.min(minX, cubeMinX); minY = Math.min(minY, cubeMinY); minZ = Math.min(minZ, cubeMinZ);
            maxX = Math.max(maxX, cubeMaxX); maxY = Math.max(maxY, cubeMaxY); maxZ = Math.max(maxZ, cubeMaxZ);
        }

        PlaneBounds build() { return new PlaneBounds(minX, minY, minZ, maxX, maxY, maxZ); }
    }

    record ScissorRect(int x, int y, int width, int height) {
        static final ScissorRect EMPTY = new ScissorRect(0, 0, 0, 0);
        boolean isEmpty() { return width <= 0 || height <= 0; }
        /**
         * True when the rect reaches or passes every edge of the target, so a scissor would clip
         * nothing.
         */
        boolean isFull(int targetWidth, int targetHeight) {
            return x <= 0 && y <= 0 && width >= targetWidth && height >= targetHeight;
        }
    }

    /**
     * Clipping at w = 0.05 instead of 0 keeps the later divide by w away from zero and negative
     * values.
     */
    private static final float NEAR_W_EPSILON = 0.05f;
    static final int DEFAULT_MARGIN_PX = 4;

    static ScissorRect project(
            PlaneBounds bounds,
            Direction face,
            Matrix4f viewProjection,
            int targetWidth,
            int targetHeight,
            int marginPx
    ) {
        if (targetWidth <= 0 || targetHeight <= 0) return ScissorRect.EMPTY;
        // Without usable bounds nothing can be narrowed, so the whole target is returned rather
        // than EMPTY.
        if (bounds == null || face == null || !bounds.isValid()) {
            return new ScissorRect(0, 0, targetWidth, targetHeight);
        }

        Vector4f[] quad = buildClipCorners(bounds, face, viewProjection);
        Vector4f[] clipped = new Vector4f[8];
        // Zero means all four corners lie below the near-w plane, so no part of the face is in
        // front of the eye.
        int count = clipNearW(quad, clipped);
        if (count == 0) return ScissorRect.EMPTY;

        float minNdcX = Float.POSITIVE_INFINITY;
        float minNdcY = Float.POSITIVE_INFINITY;
        float maxNdcX = Float.NEGATIVE_INFINITY;
        float maxNdcY = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            Vector4f v = clipped[i];
            float invW = 1f / v.w;
            float ndcX = v.x * invW;
            float ndcY = v.y * invW;
            minNdcX = Math.min(minNdcX, ndcX);
            minNdcY = Math.min(minNdcY, ndcY);
            maxNdcX = Math.max(maxNdcX, ndcX);
            maxNdcY = Math.max(maxNdcY, ndcY);
        }
        // The face lies entirely outside the viewport in NDC.
        if (maxNdcX < -1f || minNdcX > 1f || maxNdcY < -1f || minNdcY > 1f) {
            return ScissorRect.EMPTY;
        }

        int pad = Math.max(0, marginPx);
        // NDC -1..1 maps to 0..size, with min edges floored and max edges ceiled so partial pixels
        // stay covered. With width 800, pad 4 and minNdcX -0.5: (-0.25 + 0.5) * 800 = 200, so x0 =
        // 196.
        int x0 = (int) Math.floor((minNdcX * 0.5f + 0.5f) * targetWidth) - pad;
        int y0 = (int) Math.floor((minNdcY * 0.5f + 0.5f) * targetHeight) - pad;
        int x1 = (int) Math.ceil((maxNdcX * 0.5f + 0.5f) * targetWidth) + pad;
        int y1 = (int) Math.ceil((maxNdcY * 0.5f + 0.5f) * targetHeight) + pad;

        x0 = Math.max(0, Math.min(targetWidth, x0));
        y0 = Math.max(0, Math.min(targetHeight, y0));
        x1 = Math.max(0, Math.min(targetWidth, x1));
        y1 = Math.max(0, Math.min(targetHeight, y1));

        if (x1 <= x0 || y1 <= y0) return ScissorRect.EMPTY;
        return new ScissorRect(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Builds the face rectangle on the plane at the min coordinate of the axis from
     * face.m_122434_(), spanning the other two axes, with corners in edge order so the clipper
     * sees its four sides.
     */
    private static Vector4f[] buildClipCorners(PlaneBounds b, Direction face, Matrix4f viewProjection) {
        Vector4f c0;
        Vector4f c1;
        Vector4f c2;
        Vector4f c3;
        switch (face.m_122434_()) {
            case X -> {
                var x = (float) b.minX;
                c0 = new Vector4f(x, (float) b.minY, (float) b.minZ, 1f);
                c1 = new Vector4f(x, (float) b.maxY, (float) b.minZ, 1f);
                c2 = new Vector4f(x, (float) b.maxY, (float) b.maxZ, 1f);
                c3 = new Vector4f(x, (float) b.minY, (float) b.maxZ, 1f);
            }
            case Y -> {
                var y = (float) b.minY;
                c0 = new Vector4f((float) b.minX, y, (float) b.minZ, 1f);
                c1 = new Vector4f((float) b.maxX, y, (float) b.minZ, 1f);
                c2 = new Vector4f((float) b.maxX, y, (float) b.maxZ, 1f);
                c3 = new Vector4f((float) b.minX, y, (float) b.maxZ, 1f);
            }
            case Z -> {
                var z = (float) b.minZ;
                c0 = new Vector4f((float) b.minX, (float) b.minY, z, 1f);
                c1 = new Vector4f((float) b.maxX, (float) b.minY, z, 1f);
                c2 = new Vector4f((float) b.maxX, (float) b.maxY, z, 1f);
                c3 = new Vector4f((float) b.minX, (float) b.maxY, z, 1f);
            }
            default -> throw new IllegalStateException("Unexpected axis: " + face.m_122434_());
        }
        viewProjection.transform(c0); viewProjection.transform(c1);
        viewProjection.transform(c2); viewProjection.transform(c3);
        return new Vector4f[] { c0, c1, c2, c3 };
    }

    /**
     * Clips the quad against w >= NEAR_W_EPSILON edge by edge, starting with the edge from the
     * last corner to the first. A crossing edge emits its intersection, then the current corner if
     * it is inside. Each edge emits at most two vertices, so four fit the 8-slot array.
     */
    private static int clipNearW(Vector4f[] input, Vector4f[] output) {
        int outCount = 0;
        var prev = input[input.length - 1];
        var prevDist = prev.w - NEAR_W_EPSILON;
        for (var curr : input) {
            var currDist = curr.w - NEAR_W_EPSILON;
            var prevIn = prevDist >= 0.0f;
            var currIn = currDist >= 0.0f;
            if (prevIn != currIn) {
                var denom = prevDist - currDist;
                // Guards the divide; a near-zero gap drops the crossing vertex and keeps only the
                // inside one.
                if (Math.abs(denom) > 1e-7f) {
                    // t is where the signed distance reaches zero: prevDist 0.45 and currDist
                    // -0.05 give t = 0.45 / 0.5 = 0.9, so with prev.w 0.5 and curr.w 0 the new
                    // vertex has w 0.05.
                    var t = prevDist / denom;
                    output[outCount++] = new Vector4f(
                            prev.x + (curr.x - prev.x) * t,
                            prev.y + (curr.y - prev.y) * t,
                            prev.z + (curr.z - prev.z) * t,
                            prev.w + (curr.w - prev.w) * t
                    );
                }
            }
            if (currIn) output[outCount++] = curr;
            prev = curr;
            prevDist = currDist;
        }
        return outCount;
    }

    private MirrorScissorMath() {}
}
