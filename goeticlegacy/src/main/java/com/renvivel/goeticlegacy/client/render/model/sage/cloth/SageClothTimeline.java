/*
 * Drives several cloth simulations at a fixed 120 Hz step from a variable render clock, then has
 * each present a pose blended between physics steps. update rejects bad input, then either resets
 * every simulation or runs catch-up steps fed with root and part transforms interpolated between
 * the last accepted call and this one. After a successful update the current transforms, yaw and
 * time are stored as the next call's starting point. rebase moves the simulations and the stored
 * matrices by the same offset so they stay consistent.
 */
package com.renvivel.goeticlegacy.client.render.model.sage.cloth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Advances the cloth physics at a fixed rate and smoothly presents between ticks. */
final class SageClothTimeline {
    private static final double STEP = 1D / 120D;

    private final SageClothSimulation[] cloth;
    private final Matrix4f[] prior;
    private final Matrix4f previousRoot = new Matrix4f();

    /**
     * NaN until the first successful update, so that first call always takes the reset branch.
     */
    private double clock = Double.NaN;
    private double accumulator;
    private float lastYaw;

    SageClothTimeline(SageClothSimulation[] cloth) {
        this.cloth = cloth;
        this.prior = new Matrix4f[cloth.length];
        for (int i = 0; i < cloth.length; i++) prior[i] = new Matrix4f();
    }

    static double seconds(long gameTime, float partialTick) {
        // Twenty ticks per second: tick 40 with partial 0.5 gives 2.025 seconds.
        return ((double) gameTime + partialTick) / 20D;
    }

    void rebase(Vector3f delta) {
        for (SageClothSimulation cloth : cloth) cloth.rebase(delta);
        shift(previousRoot, delta);
        for (Matrix4f matrix : prior) shift(matrix, delta);
    }

    private static void shift(Matrix4f matrix, Vector3f delta) {
        // Only the translation column changes; rotation and scale are kept.
        matrix.m30(matrix.m30() - delta.x).m31(matrix.m31() - delta.y)
                .m32(matrix.m32() - delta.z);
    }

    private static boolean invertible(Matrix4f m) {
        float d = m.determinant();
        // Also rejects near-singular matrices, since the simulations and lerps below depend on
        // these being usable transforms.
        return m.isFinite() && Float.isFinite(d) && Math.abs(d) > 1e-8F;
    }

    /**
     * The same input checks update makes before touching any state, so a caller can skip a frame
     * before it builds cloth from non-finite or singular poses.
     */
    static boolean validInputs(double now, Matrix4f[] transforms, Matrix4f root, float yaw) {
        if (!Double.isFinite(now) || !Float.isFinite(yaw) || !invertible(root)) return false;
        for (Matrix4f transform : transforms) if (!invertible(transform)) return false;
        return true;
    }

    boolean update(double now, Matrix4f[] transforms, Matrix4f root,
            float yaw, boolean reset) {
        if (!Double.isFinite(now) || !Float.isFinite(yaw) || !invertible(root)) return false;
        for (Matrix4f transform : transforms) if (!invertible(transform)) return false;

        double dt = now - clock;
        // Wraps the yaw change into [-π, π]: going from 3.1 to -3.1 yields about +0.083, not -6.2,
        // and yaw becomes an unwrapped continuation of lastYaw.
        float delta = (float) Math.IEEEremainder(yaw - lastYaw, Math.PI * 2D);
        yaw = lastYaw + delta;
        if (reset || !Double.isFinite(clock) || dt < 0D || dt > 0.25D || Math.abs(delta) > Math.PI / 2D) {
            accumulator = 0D;
            for (int p = 0; p < cloth.length; p++) cloth[p].reset(transforms[p], yaw);
        } else {
            double carry = accumulator;
            accumulator += dt;
            // The tiny epsilon stops rounding from dropping a step, and 30 caps the catch-up work.
            // Example: carry 0.004 plus dt 0.01 gives 0.014, which is one step.
            int steps = Math.min(30, (int) ((accumulator + 1e-10) / STEP));
            for (int i = 1; i <= steps; i++) {
                // Places step i within this frame's interval: with carry 0.004 and dt 0.01, step 1
                // lands at (0.00833 - 0.004) / 0.01 ≈ 0.43.
                float mix = (float) Math.max(0D, Math.min(1D, (i * STEP - carry) / dt));
                Matrix4f movingRoot = new Matrix4f(previousRoot).lerp(root, mix);
                if (!invertible(movingRoot)) return false;
                for (int p = 0; p < cloth.length; p++) {
                    Matrix4f transform = new Matrix4f(prior[p]).lerp(transforms[p], mix);
                    if (!invertible(transform)) return false;
                    cloth[p].step(transform, movingRoot, lastYaw + delta * mix);
                }
            }
            accumulator = Math.max(0D, accumulator - steps * STEP);
        }
        // The leftover fraction of a step tells present how far to blend past the last physics
        // state; it is clamped to 1 when the step cap left extra time.
        float alpha = (float) Math.min(1D, accumulator / STEP);
        for (int p = 0; p < cloth.length; p++) {
            cloth[p].present(transforms[p], root, yaw, alpha);
            // Stored only after present, so the next call interpolates from this frame's poses.
            prior[p].set(transforms[p]);
        }
        previousRoot.set(root);
        lastYaw = yaw;
        clock = now;
        return true;
    }
}
