// Stand-in for com.mojang.blaze3d.vertex.PoseStack (host/library type; only what the mod uses).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.add(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    public void translate(float x, float y, float z) {
        m_252880_(x, y, z);
    }

    public void translate(double x, double y, double z) {
        m_85837_(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose last = poseStack.getLast();
        last.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                last.normal.scale(-1.0F);
            }
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        // Takes the cube root of the inverse scales, where the game takes their inverse cube root:
        // for x=2, y=z=1 the normal is scaled by 0.40, 0.79, 0.79 here against 0.63, 1.26, 1.26 in
        // the game.
        float cube = (float) Math.cbrt(ix * iy * iz);
        last.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void scale(float x, float y, float z) {
        m_85841_(x, y, z);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose last = poseStack.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void mulPose(Quaternionf rotation) {
        m_252781_(rotation);
    }

    public void m_272245_(Quaternionf rotation, float x, float y, float z) {
        Pose last = poseStack.getLast();
        last.pose.rotateAround(rotation, x, y, z);
        last.normal.rotate(rotation);
    }

    public void m_85836_() {
        Pose last = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void pushPose() {
        m_85836_();
    }

    public void m_85849_() {
        poseStack.removeLast();
    }

    public void popPose() {
        m_85849_();
    }

    public Pose m_85850_() {
        return poseStack.getLast();
    }

    public Pose last() {
        return m_85850_();
    }

    public void m_166856_() {
        Pose last = poseStack.getLast();
        last.pose.identity();
        last.normal.identity();
    }

    public void m_252931_(Matrix4f matrix) {
        Pose last = poseStack.getLast();
        last.pose.mul(matrix);
        last.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
