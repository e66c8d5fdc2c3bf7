package com.renvivel.goeticlegacy.client.visual.runtime;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Item-to-model transform for the authored rig. */
public final class GalesWakeBoneTransform {
    /**
     * Converts model pixels to block units.
     */
    private static final float PX = 1f / 16f;

    private GalesWakeBoneTransform() {}

    /** Applies the item, arm and waist bones without the model-root flip, returning block units. */
    public static Vector3f point(String arm, Vector3f itemLocal) {
        // Any value other than "right_arm" is treated as the left side.
        String item = "right_arm".equals(arm) ? "rightItem" : "leftItem";
        var waistPivot = new Vector3f(0, 12, 0);
        var armPivot = "right_arm".equals(arm) ? new Vector3f(5, 22, 0) : new Vector3f(-5, 22, 0);
        var itemPivot = "right_arm".equals(arm) ? new Vector3f(6, 15, 1) : new Vector3f(-6, 15, 1);
        return chain(itemLocal, itemPivot, armPivot, waistPivot, local(item), local(arm), local("waist"));
    }

    private static Quaternionf local(String bone) {
        float[] r = GalesWakeAuthoredPose.rotation(bone);
        // These are the current clip's degrees, without the idle blend or rest rotation, and are
        // applied in XYZ order.
        return new Quaternionf().rotationXYZ((float) Math.toRadians(r[0]), (float) Math.toRadians(r[1]), (float) Math.toRadians(r[2]));
    }

    /**
     * Rotations apply innermost first: item, then arm about its pivot, then waist about its pivot.
     */
    static Vector3f chain(Vector3f point, Vector3f itemPivot, Vector3f armPivot, Vector3f waistPivot, Quaternionf item, Quaternionf arm, Quaternionf waist) {
        var result = new Vector3f(point).rotate(item).add(itemPivot);
        result.sub(armPivot).rotate(arm).add(armPivot);
        result.sub(waistPivot).rotate(waist).add(waistPivot);
        return result.mul(PX);
    }

    /** Point at the given distance along the item's local Z axis. */
    public static Vector3f bladeTip(String arm, float length) { return point(arm, new Vector3f(0, 0, length)); }

    /** The item bone's local origin. */
    public static Vector3f bladeRoot(String arm) { return point(arm, new Vector3f(0, 0, 0)); }
}
