/*
 * Tracks a one-time burst that starts the first time belowHalf is observed. It lasts 600 ticks,
 * with 20 ticks between reservations and 80 ticks after a retry; reset() re-arms it.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

/// One-shot state for the half-health Arcane Tower burst.
final class SageHalfHealthTowerBurst {
    boolean observed;
    int remaining;
    long next, until;

    void observe(boolean belowHalf, int occupied, long now) {
        if (!belowHalf || observed) return;
        observed = true;
        // Tops up toward three occupied slots, at most two: occupied 0 gives 2, occupied 2 gives
        // 1, occupied 3 or more gives 0.
        remaining = Math.min(2, Math.max(0, 3 - occupied));
        next = now; until = now + 600;
    }

    boolean pending(long now) { return remaining > 0 && now < until; }
    boolean due(long now) { return pending(now) && now >= next; }
    void reserved(long now) {
        if (!due(now)) throw new IllegalStateException("Threshold tower is not due");
        remaining--; next = now + 20;
    }
    void retry(long now) { next = now + 80; }
    void cancel() { remaining = 0; }
    void reset() { observed = false; remaining = 0; until = 0; next = 0; }
}
