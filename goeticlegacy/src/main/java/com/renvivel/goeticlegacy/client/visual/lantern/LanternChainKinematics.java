/*
 * Computes the pose of a lantern chain from two swing angles. solve lays out links from the origin
 * downward, rotates each by a growing fraction of the angles, and returns a ChainPose. ChainPose
 * copies every vector and quaternion on the way in and on the way out, so callers can change the
 * results without affecting the pose.
 */
package com.renvivel.goeticlegacy.client.visual.lantern;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LanternChainKinematics {
    private LanternChainKinematics() {
    }

    /**
     * Link weights rise along a smoothstep from 0.22 toward 1.0, and the last link always gets the
     * full angles; with two links the weights are 0.61 and 1.0. Returns linkCount + 1 nodes,
     * starting at the origin.
     */
    public static ChainPose solve(int linkCount, float linkLength, float lateralAngle, float foreAftAngle) {
        if (linkCount < 1) {
            throw new IllegalArgumentException("linkCount must be positive");
        }
        // Written as a negated comparison so that NaN is rejected too.
        if (!(linkLength > 0.0F)) {
            throw new IllegalArgumentException("linkLength must be positive");
        }

        Vector3f[] nodes = new Vector3f[linkCount + 1];
        Quaternionf[] rotations = new Quaternionf[linkCount];
        nodes[0] = new Vector3f();
        for (int i = 0; i < linkCount; i++) {
            float t = (i + 1.0F) / linkCount;
            float smooth = t * t * (3.0F - 2.0F * t);
            float weight = 0.22F + 0.78F * smooth;
            Quaternionf rotation = orientation(lateralAngle * weight, foreAftAngle * weight);
            Vector3f offset = rotation.transform(new Vector3f(0.0F, -linkLength, 0.0F));
            rotations[i] = rotation;
            nodes[i + 1] = new Vector3f(nodes[i]).add(offset);
        }

        return new ChainPose(nodes, rotations, orientation(lateralAngle, foreAftAngle));
    }

    /**
     * JOML rotationZYX takes the Z, Y and X angles, so lateralAngle turns about Z and foreAftAngle
     * about X, with no Y rotation.
     */
    public static Quaternionf orientation(float lateralAngle, float foreAftAngle) {
        return new Quaternionf().rotationZYX(lateralAngle, 0.0F, foreAftAngle);
    }

    public record ChainPose(Vector3f[] nodes, Quaternionf[] linkRotations, Quaternionf lanternRotation) {
        /**
         * Copies on the way in, so later changes to the caller's arrays cannot alter the pose.
         */
        public ChainPose {
            nodes = copy(nodes);
            linkRotations = copy(linkRotations);
            lanternRotation = new Quaternionf(lanternRotation);
        }

        public Vector3f[] nodes() {
            return copy(nodes);
        }

        public Quaternionf[] linkRotations() {
            return copy(linkRotations);
        }

        public Quaternionf lanternRotation() {
            return new Quaternionf(lanternRotation);
        }

        public Vector3f node(int index) {
            return new Vector3f(nodes[index]);
        }

        public Quaternionf linkRotation(int index) {
            return new Quaternionf(linkRotations[index]);
        }

        private static Vector3f[] copy(Vector3f[] source) {
            Vector3f[] result = new Vector3f[source.length];
            for (int i = 0; i < source.length; i++) {
                result[i] = new Vector3f(source[i]);
            }
            return result;
        }

        private static Quaternionf[] copy(Quaternionf[] source) {
            Quaternionf[] result = new Quaternionf[source.length];
            for (int i = 0; i < source.length; i++) {
                result[i] = new Quaternionf(source[i]);
            }
            return result;
        }
    }
}
