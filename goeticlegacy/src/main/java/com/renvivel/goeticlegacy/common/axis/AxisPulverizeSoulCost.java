package com.renvivel.goeticlegacy.common.axis;

/** Pure helper for the Pulverize soul cost. */
public final class AxisPulverizeSoulCost {
    private AxisPulverizeSoulCost() {
    }

    /** Sneak Pulverize cost scaled by a clamped discount; a non-positive configured cost means free. */
    public static int sneakCost(int configured, double discount) {
        if (configured <= 0) {
            return 0;
        }
        // The discount is clamped to 0–1 before rounding, so a cost of 10 at 0.35 gives round(3.5)
        // = 4.
        var clamped = Math.min(1.0, Math.max(0.0, discount));
        return Math.max(0, (int) Math.round(configured * clamped));
    }
}
