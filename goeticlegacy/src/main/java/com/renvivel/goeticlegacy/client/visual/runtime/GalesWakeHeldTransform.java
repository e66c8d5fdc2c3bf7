package com.renvivel.goeticlegacy.client.visual.runtime;

import org.joml.Matrix4f;

/** Hand-local transforms for the held blade. */
public final class GalesWakeHeldTransform {
    private GalesWakeHeldTransform() {
    }

    /**
     * Grip transform of the held item, expressed in hand-local space.
     */
    public static Matrix4f grip(boolean left) {
        // Mirrors the sideways offset, plus or minus 1/16 block, for the left hand.
        int side = left ? -1 : 1;
        // JOML post-multiplies, so points get the translation first, then the Y and X rotations.
        return new Matrix4f()
            .rotateX(-(float) Math.PI / 2.0F)
            .rotateY((float) Math.PI)
            .translate(side / 16.0F, 0.125F, -0.625F);
    }

    /**
     * Applies the authored item delta in hand-local space by conjugating it
     * with the grip.
     */
    public static Matrix4f correction(boolean left) {
        Matrix4f grip = grip(left);
        return new Matrix4f(grip)
            .invert()
            .mul(GalesWakeAuthoredPose.itemDelta(left))
            .mul(grip);
    }
}
