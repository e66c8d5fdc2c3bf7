/*
 * Tracks recent damage as a fraction of max health, capped at 0.20, and scales it into a bonus of
 * at most 0.15. Each call first decays the pressure. Decay starts 20 ticks after the last hit and
 * removes 0.20 every 100 ticks. A clock that runs backwards resets the tracker.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

/** Deterministic recent-damage pressure tracker that decays after a short delay. */
final class SageAdaptiveDefense {
    private double pressure;
    private long updated = Long.MIN_VALUE;
    private long lastLoss = Long.MIN_VALUE;

    double bonus(long now) {
        advance(now);
        return 0.15 * pressure / 0.20;
    }

    void observe(long now, float amount, float maxHealth) {
        advance(now);
        if (!Float.isFinite(amount) || !Float.isFinite(maxHealth) || amount <= 0 || maxHealth <= 0) return;
        pressure = Math.min(0.20, pressure + amount / maxHealth);
        lastLoss = now;
    }

    private void advance(long now) {
        if (updated != Long.MIN_VALUE && now < updated) reset();
        if (updated == Long.MIN_VALUE || lastLoss == Long.MIN_VALUE) {
            updated = now;
            return;
        }
        // Example: a hit at tick 100 leaves 0.10; at tick 170 decay counts from 120, so 50 ticks
        // remove 0.10.
        long decayStart = Math.max(updated, lastLoss + 20L);
        double elapsed = Math.max(0L, now - decayStart);
        pressure = Math.max(0.0, pressure - elapsed * 0.20 / 100.0);
        updated = now;
    }

    void reset() {
        pressure = 0.0;
        lastLoss = Long.MIN_VALUE;
        updated = Long.MIN_VALUE;
    }
}
