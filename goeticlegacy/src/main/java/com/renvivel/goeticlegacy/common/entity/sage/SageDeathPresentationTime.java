/*
 * Smooths a server-driven age counter for rendering. tick shifts current into previous and never
 * lets current move backwards. sample interpolates between the two with a clamped partial tick, so
 * previous 10, current 11 and partial 0.25 give 10.25. A negative age resets the counter, and
 * sample then returns -1.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public final class SageDeathPresentationTime {
    private int previous = -1;
    private int current = -1;

    public void tick(int authoritativeAge) {
        if (authoritativeAge < 0) {
            current = -1;
            previous = -1;
        } else if (current < 0) {
            current = authoritativeAge;
            previous = authoritativeAge;
        } else {
            previous = current;
            current = Math.max(current, authoritativeAge);
        }
    }

    public float sample(int authoritativeAge, float partialTick) {
        if (authoritativeAge < 0) {
            return -1.0F;
        }
        if (current < 0) {
            return authoritativeAge;
        }
        float partial = Math.max(0.0F, Math.min(1.0F, partialTick));
        return previous + (current - previous) * partial;
    }
}
