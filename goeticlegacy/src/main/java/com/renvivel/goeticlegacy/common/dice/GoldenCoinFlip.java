/*
 * Geometry helpers for a two-faced coin. Faces 1 and 2 are the only valid faces, with normals
 * along local +Y and -Y. A rotation counts as showing whichever face's rotated normal points
 * upward. resting lays an orientation flat on that face, and bounds gives a box centred on the
 * origin that encloses the rotated coin.
 */
package com.renvivel.goeticlegacy.common.dice;

import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class GoldenCoinFlip {
    /**
     * Negative, so it cannot equal any DiceKind ordinal, which GoldenDiceItem sends in the same
     * packet argument.
     */
    public static final int KIND_ID = -1;

    private static final int OBVERSE_FACE = 1;
    private static final int REVERSE_FACE = 2;
    public static final float WORLD_SCALE = 0.44F;
    public static final float CENTER_XZ = 0.1875F;
    public static final float CENTER_Y = 0.4375F;
    private static final float RADIUS = 0.14299999F;
    private static final float HALF_THICKNESS = 0.033F;

    private GoldenCoinFlip() {
    }

    public static boolean validFace(int face) {
        return face == OBVERSE_FACE || face == REVERSE_FACE;
    }

    public static int faceValue(int face) {
        // Face 1 maps to COIN.face(1); face 2, and any other input, maps to COIN.face(0).
        return GoldenRoll.Die.COIN.face(face == OBVERSE_FACE ? 1 : 0);
    }

    public static Vector3f normal(int face) {
        return new Vector3f(0.0F, face == REVERSE_FACE ? -1.0F : 1.0F, 0.0F);
    }

    public static int upperFace(Quaternionf rotation) {
        // An exactly edge-on coin, where y is 0, resolves to the obverse face.
        return rotation.transform(normal(OBVERSE_FACE)).y >= 0.0F ? OBVERSE_FACE : REVERSE_FACE;
    }

    public static Quaternionf resting(Quaternionf orientation) {
        Vector3f up = orientation.transform(normal(upperFace(orientation)));
        // Putting the shortest rotation from that face's current up onto world +Y in front lays
        // the coin flat with the same face up, with the least tilt.
        return new Quaternionf().rotationTo(up, new Vector3f(0.0F, 1.0F, 0.0F)).mul(orientation).normalize();
    }

    public static AABB bounds(Quaternionf rotation) {
        Vector3f x = rotation.transform(new Vector3f(RADIUS, 0.0F, 0.0F));
        Vector3f y = rotation.transform(new Vector3f(0.0F, HALF_THICKNESS, 0.0F));
        Vector3f z = rotation.transform(new Vector3f(0.0F, 0.0F, RADIUS));
        // Each extent is the sum of the absolute components of the three rotated half-axes: at
        // identity this gives 0.143, 0.033 and 0.143, and a quarter turn about Z swaps the x and y
        // extents.
        double a = Math.abs(x.x) + Math.abs(y.x) + Math.abs(z.x);
        double b = Math.abs(x.y) + Math.abs(y.y) + Math.abs(z.y);
        double c = Math.abs(x.z) + Math.abs(y.z) + Math.abs(z.z);
        return new AABB(-a, -b, -c, a, b, c);
    }
}
