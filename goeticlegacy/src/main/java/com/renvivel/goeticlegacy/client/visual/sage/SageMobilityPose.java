/*
 * Computes a displacement for a sage portal action from its age plus a partial tick clamped to [0,
 * 1]. For an entry behind, the value goes from 0 to -1.8 between ticks 20 and 40. For an exit, it
 * goes from -1.8 back to 0 over ticks 0 to 20. Any other action gives 0.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.renvivel.goeticlegacy.common.entity.sage.SageAction;

public final class SageMobilityPose {

    private SageMobilityPose() {
    }

    public static double portalDisplacement(
            SageAction action, int age, float partialTick) {
        double tick = Math.max(0.0D, age + Math.max(0.0F,
                Math.min(1.0F, partialTick)));
        if (action == SageAction.PORTAL_ENTRY_BEHIND) {
            return -1.8D * clamp((tick - 20.0D) / 20.0D);
        }
        if (action == SageAction.PORTAL_EXIT) {
            return -1.8D * (1.0D - clamp(tick / 20.0D));
        }
        return 0.0D;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
