/*
 * Finds how deep a screen point lies against boxes drawn with a given model matrix, so that mouse
 * hits can be tested against the 3D scene. The constructor keeps the inverse of the matrix. Each
 * query casts a ray from screen depth 2000 straight along negative z, carries it into model space
 * and runs a slab test. The book is a single box in model units, and the shelf frame is thirteen
 * boxes in sixteenths, of which the nearest hit is reported. Both results share one scale, where a
 * larger value is nearer the viewer and negative infinity means a miss.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GoldenBookHitBox {
    /**
     * Minimum x, y, z followed by maximum x, y, z in model units: a full-height box spanning
     * 0.34375 to 0.65625 across and 0.15625 to 0.84375 deep.
     */
    private static final float[] BOOK_BOUNDS = {
            0.34375F,
            0.0F,
            0.15625F,
            0.65625F,
            1.0F,
            0.84375F
    };
    /**
     * Same six-value layout as BOOK_BOUNDS, but in sixteenths of a model unit, which matches the
     * multiply by 16 in shelfFrameDepth.
     */
    private static final float[][] SHELF_FRAME = {
            {-16.0F, -12.0F, -5.0F, -13.0F, 29.0F, 14.0F},
            {29.0F, -12.0F, -5.0F, 32.0F, 29.0F, 14.0F},
            {-13.0F, -12.0F, -4.0F, 29.0F, -9.0F, 14.0F},
            {-13.0F, 27.0F, -4.0F, 29.0F, 29.0F, 14.0F},
            {-13.0F, 27.0F, 14.0F, 29.0F, 30.0F, 15.0F},
            {-13.0F, -9.0F, 1.0F, 29.0F, 27.0F, 2.0F},
            {-13.0F, 7.0F, -4.0F, 6.75F, 10.0F, 14.0F},
            {9.25F, 7.0F, -4.0F, 29.0F, 10.0F, 14.0F},
            {-7.25F, -9.0F, -4.0F, -5.75F, 27.0F, 13.0F},
            {-0.25F, -9.0F, -4.0F, 1.25F, 27.0F, 13.0F},
            {6.75F, -9.0F, -4.0F, 9.25F, 27.0F, 14.0F},
            {14.75F, -9.0F, -4.0F, 16.25F, 27.0F, 13.0F},
            {21.75F, -9.0F, -4.0F, 23.25F, 27.0F, 13.0F}
    };

    private final Matrix4f inverse;

    GoldenBookHitBox(Matrix4f model) {
        // Copying before invert leaves the caller's matrix untouched.
        inverse = new Matrix4f(model).invert();
    }

    float depth(double x, double y) {
        Vector3f from = inverse.transformPosition(new Vector3f((float) x, (float) y, 2000.0F));
        Vector3f direction = inverse.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F));
        return intersect(from, direction, BOOK_BOUNDS);
    }

    float shelfFrameDepth(double x, double y) {
        // Scaling both origin and direction by 16 moves the ray into the frame's sixteenth units
        // without changing its parameter, so frame depths compare directly with book depths.
        Vector3f from = inverse.transformPosition(new Vector3f((float) x, (float) y, 2000.0F)).mul(16.0F);
        Vector3f direction = inverse.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).mul(16.0F);
        float nearest = Float.NEGATIVE_INFINITY;
        for (float[] bounds : SHELF_FRAME) {
            nearest = Math.max(nearest, intersect(from, direction, bounds));
        }
        return nearest;
    }

    // Slab test of the ray against an axis-aligned box; larger results are closer to the viewer.
    private static float intersect(Vector3f from, Vector3f direction, float[] bounds) {
        // near starts at 0, so box sections behind the ray's start are ignored. far is 4000
        // because the parameter counts screen z steps, which covers the run from 2000 down to
        // -2000.
        float near = 0.0F;
        float far = 4000.0F;
        for (int axis = 0; axis < 3; axis++) {
            float low = bounds[axis];
            float high = bounds[axis + 3];
            float origin = from.get(axis);
            float d = direction.get(axis);
            // A ray parallel to this slab is either inside it for its whole length or never enters
            // it, so only the origin is checked.
            if (Math.abs(d) < 0.00000001F) {
                if (origin < low || origin > high) return Float.NEGATIVE_INFINITY;
                continue;
            }
            float a = (low - origin) / d;
            float b = (high - origin) / d;
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
            if (near > far) return Float.NEGATIVE_INFINITY;
        }
        // Turns the entry parameter back into screen z. For example, entering at t 1990 gives 10,
        // and a larger value means nearer the viewer.
        return 2000.0F - near;
    }
}
