/*
 * Holds a layer's delay and duration in ticks and turns elapsed seconds into visibility and
 * normalized progress, converting at 20 ticks per second.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

/** Layer delay and duration in ticks; a duration of -1 inherits the effect lifetime. */
public record LayerTiming(int delayTicks, int durationTicks) {
    public static final LayerTiming INHERIT = new LayerTiming(0, -1);

    public LayerTiming {
        // Delay must be 0–72000; duration must be -1 or 1–72000.
        if (delayTicks < 0 || delayTicks > 72_000 ||
                (durationTicks != -1 && (durationTicks < 1 || durationTicks > 72_000))) {
            throw new IllegalArgumentException("Layer timing: delay 0..72000, duration 1..72000 or inherit");
        }
    }

    public boolean visible(float seconds, int lifetime) {
        double ticks = seconds * 20.0D;
        // With delay 10, duration 20 and lifetime 25, the layer is visible from tick 10 up to tick
        // 25, which is 0.5 s to 1.25 s.
        return ticks >= delayTicks && ticks < Math.min(lifetime, end(lifetime));
    }

    /**
     * Computed in long so the delay plus duration sum never overflows.
     */
    private long end(int lifetime) { return durationTicks == -1 ? lifetime : (long) delayTicks + durationTicks; }

    public float normalized(float seconds, EffectInstance instance) {
        // Only the exact (0, -1) pair defers to the instance's own age; an inherit with a nonzero
        // delay uses the remaining lifetime instead.
        if (equals(INHERIT)) return instance.normalizedAge(seconds);
        // With lifetime 100 and delay 20, the inherited duration is 80, so tick 60 gives 0.5.
        int duration = durationTicks == -1 ? Math.max(1, instance.lifetimeTicks() - delayTicks) : durationTicks;
        return Math.max(0F, Math.min(1F, (seconds * 20F - delayTicks) / duration));
    }
}
