/*
 * Holds the inverse of a model matrix and tests screen points against a fixed local box: x
 * 0.34375–0.65625, y 0–1, z 0.15625–0.84375. The ray starts at screen z 2000, points toward -z,
 * and is mapped into local space before a slab test.
 */
package com.renvivel.goeticlegacy.client.goldenbook;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GoldenBookHitBox {
  private final Matrix4f inverse;

  GoldenBookHitBox(Matrix4f model) {
    // The model is copied before inversion, so the caller's matrix is left unchanged.
    inverse = new Matrix4f(model).invert();
  }

  // Casts a ray into the model's local box (slab test) and returns its screen depth, or -infinity on a miss.
  float depth(double x, double y) {
    Vector3f from = inverse.transformPosition(new Vector3f((float) x, (float) y, 2000.0F));
    Vector3f direction = inverse.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F));
    // The ray parameter runs from 0 to 4000, which is screen z 2000 down to -2000.
    float near = 0.0F, far = 4000.0F;
    for (int axis = 0; axis < 3; axis++) {
      float low = axis == 0 ? 0.34375F : axis == 1 ? 0.0F : 0.15625F;
      float high = axis == 0 ? 0.65625F : axis == 1 ? 1.0F : 0.84375F;
      float origin = from.get(axis), d = direction.get(axis);
      // When the ray is parallel to this axis, it misses unless its origin already lies inside the
      // slab.
      if (Math.abs(d) < 1.0E-8F) {
        if (origin < low || origin > high) return Float.NEGATIVE_INFINITY;
        continue;
      }
      float a = (low - origin) / d, b = (high - origin) / d;
      near = Math.max(near, Math.min(a, b));
      far = Math.min(far, Math.max(a, b));
      if (near > far) return Float.NEGATIVE_INFINITY;
    }
    // The direction passes through the same linear map as the origin, so t is a screen distance
    // along -z. A larger result means a nearer entry point.
    return 2000.0F - near;
  }
}
