package com.renvivel.goeticlegacy.common.dice;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pose timeline for a floating dice presentation.
 */
public final class FloatingDicePose {
    /**
     * The spin ends at REVEAL_TICK; the dice shrinks from RETURN_TICK and reaches zero size at
     * END_TICK.
     */
    public static final int REVEAL_TICK = 16;
    public static final int RETURN_TICK = 28;
    public static final int END_TICK = 34;
    private static final float D4_APEX_TILT_RAD = (float) (70 * Math.PI / 180);

    private FloatingDicePose() {}

    /**
     *
     * @param from start tick
     * @param to end tick
     * @param age current tick
     * @return accelerating-then-braking interpolation
     */
    public static float smooth(float from, float to, float age) {
        // t*t*(3-2t) eases in and out: at t = 0.5 it gives 0.5, and its slope is zero at both
        // ends.
        float t = Mth.m_14036_((age - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     *
     * @param age current tick
     * @return visual scale of the present/return sequence
     */
    public static float scale(float age) {
        // At tick 31 the scale is 0.5, and at tick 34 it is 0.
        return 1 - smooth(RETURN_TICK, END_TICK, age);
    }

    /**
     *
     * @param age current tick
     * @return upward lift height during presentation
     */
    public static float lift(float age) {
        // The dice rises to 0.22 over the first 6 ticks and sinks again as it shrinks.
        return 0.22f * smooth(0, 6, age) * scale(age);
    }

    /**
     * Turns the rolled face towards the eye, with a decaying spin until the reveal tick.
     *
     * @param dice held dice
     * @param face rolled face
     * @param age current presentation tick
     * @param towardsEye direction from the held dice to the current player camera
     * @param eyeYaw eye yaw in degrees
     * @param eyePitch eye pitch in degrees
     * @return visual orientation of the dice
     */
    public static Quaternionf rotation(DiceKind dice, int face, float age, Vector3f towardsEye, float eyeYaw, float eyePitch) {
        Quaternionf eye = new Quaternionf().rotationY(-eyeYaw * 0.017453292f).rotateX(eyePitch * 0.017453292f);
        Vector3f front = new Vector3f(towardsEye).normalize();
        Vector3f worldUp = eye.transform(new Vector3f(0, 1, 0));
        Vector3f right = new Vector3f(worldUp).cross(front);
        // When towardsEye runs along the view's up, the cross product vanishes, so the eye's right
        // axis is used instead.
        if (right.lengthSquared() < 1.0e-6f) {
            right = eye.transform(new Vector3f(1, 0, 0));
        } else right.normalize();
        // Up is recomputed so that right, up and front are mutually perpendicular.
        Vector3f up = new Vector3f(front).cross(right).normalize();
        Matrix3f source;
        Matrix3f target;
        if (dice == DiceKind.D4) {
            // The D4's rolled face lies on the floor, so its inward normal points at the apex.
            // Another face's normal, made perpendicular to it, fixes the roll, and face 1 uses
            // face 2 so the two differ.
            Vector3f view = dice.normal(face).negate().normalize();
            Vector3f normal = dice.normal(face == 1 ? 2 : 1);
            normal.fma(-normal.dot(view), view).normalize();
            Vector3f sideRight = new Vector3f(view).cross(normal).normalize();
            source = new Matrix3f().setColumn(0, sideRight).setColumn(1, view).setColumn(2, normal);
            // Tilt the apex 70 degrees from the view's up towards the eye.
            float sin = Mth.m_14031_(D4_APEX_TILT_RAD), cos = Mth.m_14089_(D4_APEX_TILT_RAD);
            view = new Vector3f(up).mul(cos).fma(sin, front).normalize();
            normal = new Vector3f(front).mul(cos).fma(-sin, up).normalize();
            target = new Matrix3f().setColumn(0, right).setColumn(1, view).setColumn(2, normal);
        } else {
            Vector3f normal = dice.normal(face), faceUp = dice.faceUp(face);
            Vector3f faceRight = new Vector3f(faceUp).cross(normal).normalize();
            source = new Matrix3f().setColumn(0, faceRight).setColumn(1, faceUp).setColumn(2, normal);
            target = new Matrix3f().setColumn(0, right).setColumn(1, up).setColumn(2, front);
        }
        // Target times the transpose of source maps the face frame onto the view frame. The
        // transpose is the inverse only because both frames are orthonormal.
        Quaternionf rotation = new Quaternionf().setFromNormalized(target.mul(source.transpose())).normalize();
        // The extra spin falls off cubically: 9 rad at tick 0, 1.125 rad at tick 8, none at tick
        // 16.
        float remaining = 1 - Mth.m_14036_(age / REVEAL_TICK, 0, 1), cubed = remaining * remaining * remaining;
        rotation.premul(new Quaternionf().rotationAxis(cubed * 9.0f,
                eye.transform(new Vector3f(0.35f, 0.82f, 0.20f).normalize())));
        return rotation.normalize();
    }
}
