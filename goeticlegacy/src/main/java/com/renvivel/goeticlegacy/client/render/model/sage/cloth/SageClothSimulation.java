/*
 * Simulates one hanging strand of cloth as a chain of SPANS + 1 points below a hip-space anchor
 * and bends mesh vertices along it. reset places the chain at rest. step advances it by one fixed
 * STEP: Verlet motion, then length, bend and body constraints, then it stores each point in hip
 * space. present blends the last two stored steps by partialTick and builds one rotation frame per
 * point, and deform maps a hip-space vertex onto that bent chain. points and previous together
 * carry velocity from one step to the next.
 */
package com.renvivel.goeticlegacy.client.render.model.sage.cloth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class SageClothSimulation {
    static final int SPANS = 6;
    static final float STEP = 1f / 120f;

    final float start;
    /**
     * Rest distance between neighbouring points: with start 0 and end 12 it is 12 / 6 = 2, and the
     * constraint pass keeps every span at exactly this length.
     */
    final float length;
    final float cx;
    final float cz;
    /**
     * 0 selects the back-of-body collision in step and the +z push in deform; any other value
     * pushes along the sign of body z, or along x scaled by side.
     */
    final int side;
    final Vector3f[] points = vectors();
    final Vector3f[] previous = vectors();
    final Vector3f[] local = vectors();
    private final Vector3f[] velocity = vectors();
    private final Vector3f[] stepLocal = vectors();
    /**
     * stepLocal and priorLocal hold hip-space points from the last two steps, and present
     * interpolates between them.
     */
    private final Vector3f[] priorLocal = vectors();
    private final float[] twist = new float[SPANS + 1];
    private final float[] priorTwist = new float[SPANS + 1];
    final Quaternionf[] frames = new Quaternionf[SPANS + 1];
    final float[] yaw = new float[SPANS + 1];
    final float[] rotation = new float[SPANS + 1];
    /**
     * Holds the hip inverse from the latest step; step also declares a local named inverse that
     * holds the root inverse, a different matrix.
     */
    private final Matrix4f inverse = new Matrix4f();
    private final Matrix4f toRoot = new Matrix4f();
    private final Matrix4f fromRoot = new Matrix4f();
    private final Quaternionf scratchQ = new Quaternionf();
    private final Vector3f scratchLocal = new Vector3f();
    private final Vector3f scratchP = new Vector3f();
    private final Vector3f scratchOriginal = new Vector3f();

    SageClothSimulation(float start, float end, float x, float z, int side) {
        this.start = start;
        this.length = (end - start) / SPANS;
        this.cx = x;
        this.cz = z;
        this.side = side;
        for (int index = 0; index <= SPANS; index++) {
            this.frames[index] = new Quaternionf();
        }
    }

    private static Vector3f[] vectors() {
        Vector3f[] result = new Vector3f[SPANS + 1];
        for (int i = 0; i <= SPANS; i++) {
            result[i] = new Vector3f();
        }
        return result;
    }

    /**
     * Returns false instead of throwing when any state is NaN, infinite or null, or when length is
     * not positive; for example, start equal to end gives length 0 and fails.
     */
    boolean isFinite() {
        if (!Float.isFinite(this.start)
                || !Float.isFinite(this.length)
                || this.length <= 0f
                || !Float.isFinite(this.cx)
                || !Float.isFinite(this.cz)
                || !this.inverse.isFinite()
                || !this.toRoot.isFinite()
                || !this.fromRoot.isFinite()) {
            return false;
        }
        for (int i = 0; i <= SPANS; i++) {
            if (!finite(this.points[i])
                    || !finite(this.previous[i])
                    || !finite(this.velocity[i])
                    || !finite(this.local[i])
                    || !finite(this.stepLocal[i])
                    || !finite(this.priorLocal[i])
                    || this.frames[i] == null
                    || !this.frames[i].isFinite()
                    || !Float.isFinite(this.yaw[i])
                    || !Float.isFinite(this.rotation[i])
                    || !Float.isFinite(this.twist[i])
                    || !Float.isFinite(this.priorTwist[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean finite(Vector3f value) {
        return value != null && value.isFinite();
    }

    /**
     * Throws for a non-finite vector or one whose squared length is below 1e-12, so a collapsed
     * direction stops the simulation before normalize can produce NaN.
     */
    private static void requireDirection(Vector3f value) {
        if (!finite(value)) {
            throw new IllegalStateException("Invalid sage cloth direction");
        }
        float length = value.lengthSquared();
        if (!Float.isFinite(length) || length < 1e-12f) {
            throw new IllegalStateException("Degenerate sage cloth direction");
        }
    }

    private static void normalize(Vector3f value) {
        requireDirection(value);
        value.normalize();
        requireDirection(value);
    }

    /**
     * Point index at height start + index * length on the column, transformed by hip; each call
     * allocates a new vector.
     */
    private Vector3f rest(int index, Matrix4f hip) {
        return hip.transformPosition(new Vector3f(this.cx, this.start + index * this.length, this.cz));
    }

    /**
     * previous equals points, so no motion carries over, and priorLocal equals stepLocal, so the
     * next present shows the rest pose whatever partialTick is.
     */
    void reset(Matrix4f hip, float bodyYaw) {
        for (int i = 0; i <= SPANS; i++) {
            this.points[i].set(rest(i, hip));
            this.previous[i].set(this.points[i]);
            this.yaw[i] = bodyYaw;
            this.rotation[i] = 0f;
            this.stepLocal[i].set(this.cx, this.start + i * this.length, this.cz);
            this.priorLocal[i].set(this.stepLocal[i]);
            this.priorTwist[i] = this.twist[i] = 0f;
        }
    }

    /**
     * Shifting both arrays by the same delta leaves points - previous unchanged, so moving the
     * origin adds no velocity.
     */
    void rebase(Vector3f delta) {
        for (int i = 0; i <= SPANS; i++) {
            this.points[i].sub(delta);
            this.previous[i].sub(delta);
        }
    }

    void step(Matrix4f hip, Matrix4f root, float bodyYaw) {
        for (int i = 0; i <= SPANS; i++) {
            this.priorLocal[i].set(this.stepLocal[i]);
            this.priorTwist[i] = this.twist[i];
        }

        float dt = STEP;
        Vector3f anchor = rest(0, hip);
        // Point 0 is pinned to the anchor; its velocity is how far the anchor moved this step,
        // which the projection below passes down the chain.
        this.velocity[0].set(anchor).sub(this.points[0]);
        this.previous[0].set(this.points[0]);
        this.points[0].set(anchor);
        this.yaw[0] = bodyYaw;

        // Verlet integration with damping, a spring towards the rest pose and gravity.
        for (int i = 1; i <= SPANS; i++) {
            Vector3f old = new Vector3f(this.points[i]);
            // Inertia keeps exp(-3.8/120), about 0.969, of the last displacement; the spring term
            // is 2.6 times the offset from rest plus -92 in y, and both are scaled by dt squared,
            // 1/14400.
            Vector3f inertia = new Vector3f(this.points[i]).sub(this.previous[i]).mul((float) Math.exp(-3.8 * dt));
            Vector3f target = rest(i, hip).sub(this.points[i]).mul(2.6f).add(0f, -92f, 0f);
            this.points[i].add(inertia).fma(dt * dt, target);
            this.velocity[i].set(this.points[i]).sub(old);
            this.previous[i].set(old);
            // Each yaw follows the yaw above it through a damped spring with stiffness 38 and
            // damping 9, so a body turn reaches lower points later.
            this.rotation[i] += ((this.yaw[i - 1] - this.yaw[i]) * 38f - this.rotation[i] * 9f) * dt;
            this.yaw[i] += this.rotation[i] * dt;
        }

        Vector3f gravity = new Vector3f(0f, 1f, 0f);
        hip.transformDirection(gravity);
        normalize(gravity);
        Matrix4f inverse = new Matrix4f(root).invert();
        // Keep span lengths fixed, limit bending and keep the back panel off the body.
        for (int iteration = 0; iteration < 10; iteration++) {
            // Each span is pulled to within 0.5 rad of the hip's y axis and 0.17 rad of the span
            // above, then its end is set exactly length from the previous point; the pass runs ten
            // times.
            for (int i = 1; i <= SPANS; i++) {
                Vector3f direction = new Vector3f(this.points[i]).sub(this.points[i - 1]);
                if (direction.lengthSquared() < 1e-12f) {
                    direction.set(gravity);
                }
                normalize(direction);
                limit(direction, gravity, 0.5f);
                Vector3f previousSpan = i == 1
                        ? gravity
                        : new Vector3f(this.points[i - 1]).sub(this.points[i - 2]);
                if (i != 1) {
                    normalize(previousSpan);
                }
                limit(direction, previousSpan, 0.17f);
                this.points[i].set(this.points[i - 1]).fma(this.length, direction);
                // In root space, for side 0, a point with y between 3 and 13, |x| under 5.3 and z
                // below 2.1 is moved to z 2.1 and mapped back.
                Vector3f body = inverse.transformPosition(new Vector3f(this.points[i]));
                if (this.side == 0
                        && body.y > 3f
                        && body.y < 13f
                        && Math.abs(body.x) < 5.3f
                        && body.z < 2.1f) {
                    body.z = 2.1f;
                    root.transformPosition(body, this.points[i]);
                }
            }
        }
        // Drop velocity along each span so the constraints do not add energy.
        for (int i = 1; i <= SPANS; i++) {
            Vector3f direction = new Vector3f(this.points[i]).sub(this.points[i - 1]);
            normalize(direction);
            Vector3f relative = new Vector3f(this.velocity[i]).sub(this.velocity[i - 1]);
            // For example, relative (0,1,1) along span (0,1,0) leaves (0,0,1); previous is then
            // rebuilt so that the next inertia term uses the projected velocity.
            relative.fma(-relative.dot(direction), direction);
            this.velocity[i].set(this.velocity[i - 1]).add(relative);
            this.previous[i].set(this.points[i]).sub(this.velocity[i]);
        }

        this.inverse.set(hip).invert();
        for (int i = 0; i <= SPANS; i++) {
            this.inverse.transformPosition(this.points[i], this.stepLocal[i]);
            // Negated yaw lag behind the body, clamped to ±0.22: a lag of 0.5 gives -0.22.
            this.twist[i] = Math.max(-0.22f, Math.min(0.22f, -(this.yaw[i] - bodyYaw)));
        }
    }

    /**
     * Past maxAngle the direction is lerped toward target by 1 - maxAngle/angle and renormalized;
     * an angle of 0.8 with limit 0.5 moves it 0.375 of the way.
     */
    private static void limit(Vector3f direction, Vector3f target, float maxAngle) {
        requireDirection(direction);
        requireDirection(target);
        float angle = direction.angle(target);
        if (!Float.isFinite(angle)) {
            throw new IllegalStateException("Invalid sage cloth bend angle");
        }
        if (angle > maxAngle) {
            direction.lerp(target, 1f - maxAngle / angle);
            normalize(direction);
        }
    }

    void present(Matrix4f hip, Matrix4f root, float ignoredYaw, float partialTick) {
        // toRoot is root inverse times hip, mapping hip space into root space; deform relies on
        // both matrices being set here first.
        this.toRoot.set(root).invert().mul(hip);
        this.fromRoot.set(this.toRoot).invert();
        for (int i = 0; i <= SPANS; i++) {
            this.local[i].set(this.priorLocal[i]).lerp(this.stepLocal[i], partialTick);
        }
        this.local[0].set(this.cx, this.start, this.cz);

        for (int i = 0; i <= SPANS; i++) {
            // A central difference of the neighbouring points, one-sided at both ends; frame 0 is
            // then reset to identity so vertices at the anchor stay unrotated.
            Vector3f tangent = new Vector3f(this.local[Math.min(SPANS, i + 1)])
                    .sub(this.local[Math.max(0, i - 1)]);
            normalize(tangent);
            this.frames[i].rotationTo(new Vector3f(0f, 1f, 0f), tangent)
                    .rotateY(this.priorTwist[i] + (this.twist[i] - this.priorTwist[i]) * partialTick);
            if (i == 0) {
                this.frames[i].identity();
            }
        }
    }

    /**
     * A vertex at or above start is returned unchanged; a lower one keeps its x and z offset from
     * the column, is rotated by the blended frame and is placed on the interpolated chain point,
     * so its own y is replaced by its position along the chain.
     */
    Vector3f deform(Vector3f local, float hipY, Vector3f output) {
        if (local.y <= this.start) {
            return output.set(local);
        }
        // With length 2 and local.y - start = 5, position is 2.5, index 2 and blend 0.5; a
        // position of 6 clamps to index 5 with blend 1.
        float position = Math.max(0f, Math.min(SPANS, (local.y - this.start) / this.length));
        int index = Math.min(SPANS - 1, (int) position);
        float blend = position - index;
        Quaternionf rotation = this.scratchQ.set(this.frames[index])
                .slerp(this.frames[index + 1], blend);
        output.set(local.x - this.cx, 0f, local.z - this.cz)
                .rotate(rotation)
                .add(this.scratchLocal.set(this.local[index]).lerp(this.local[index + 1], blend));
        Vector3f world = this.toRoot.transformPosition(output, this.scratchP);
        Vector3f body = this.toRoot.transformPosition(local, this.scratchOriginal);
        // Push vertices that come close to the body outwards.
        float widthX = world.y < hipY ? 3.7f : 3.2f;
        float widthZ = world.y < hipY ? 2.5f : 1.25f;
        float fit = smooth((widthX - Math.abs(world.x)) / 0.8f)
                * smooth((widthZ - Math.abs(world.z)) / 0.8f)
                * smooth((world.y - 2f) / 2f)
                * smooth((24f - world.y) / 2f)
                * smooth((local.y - this.start) / 3f);
        if (this.side == 0) {
            world.z += 0.4f * fit;
        } else if (Math.abs(body.z) > 3f) {
            world.z += Math.signum(body.z) * 0.4f * fit;
        } else {
            world.x += this.side * 0.4f * fit;
        }
        return this.fromRoot.transformPosition(world, output);
    }

    /**
     * Clamped smoothstep: 0 gives 0, 0.5 gives 0.5, and 1 or more gives 1.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }
}
