/*
 * Tracks a one-time burst of extra towers that starts the first time observe sees the boss below
 * half health. The burst allows up to 2 reservations spaced 20 ticks apart, within 600 ticks of
 * that moment. retry pushes the next attempt back 80 ticks, cancel ends the burst, and reset
 * rearms it.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;

final class SageHalfHealthTowerBurst {
    boolean observed;
    int remaining;
    long next;
    long until;

    void observe(boolean belowHalf, int occupied, long now) {
        if (!belowHalf || observed) {
            return;
        }
        observed = true;
        // The burst is capped by the free tower slots. For example, with a maximum of 5 active
        // towers, 4 occupied gives 1, 3 occupied gives 2, and 6 occupied clamps to 0.
        remaining = Math.min(2, Math.max(0,
                SageCombatTuning.configuredBossTowerMaxActive() - occupied));
        next = now;
        until = now + 600L;
    }

    boolean pending(long now) {
        return remaining > 0 && now < until;
    }

    boolean due(long now) {
        return pending(now) && now >= next;
    }

    void reserved(long now) {
        if (!due(now)) {
            throw new IllegalStateException("Threshold tower is not due");
        }
        remaining--;
        next = now + 20L;
    }

    void retry(long now) {
        next = now + 80L;
    }

    void cancel() {
        remaining = 0;
    }

    void reset() {
        observed = false;
        remaining = 0;
        until = 0L;
        next = 0L;
    }
}
