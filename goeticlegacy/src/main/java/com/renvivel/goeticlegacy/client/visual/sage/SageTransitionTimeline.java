package com.renvivel.goeticlegacy.client.visual.sage;

public final class SageTransitionTimeline {
    private SageTransitionTimeline() {
    }

    /** Smoothstep of age between from and to, clamped to [0, 1]. */
    public static float ease(float from, float to, float age) {
        // Assumes to > from. Example: handoff at age 7.625 gives linear 0.5 and an eased 0.5.
        final float linear = Math.max(0.0F, Math.min(1.0F, (age - from) / (to - from)));
        return linear * linear * (3.0F - 2.0F * linear);
    }

    public static float handoff(float age) {
        return ease(7.5F, 7.75F, age);
    }

    /** Rises over 1.5-2.75, dips over 4.45-5.05 and is released by the handoff at 7.5-7.75. */
    public static float lift(float age) {
        // Holds at 0.62 after 2.75, settles at 0.52 after 5.05, and reaches 0 once age passes
        // 7.75.
        return (0.62F * ease(1.5F, 2.75F, age)
                - 0.10F * ease(4.45F, 5.05F, age))
                * (1.0F - handoff(age));
    }
}
