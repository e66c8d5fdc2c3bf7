/*
 * Tracks a decaying damage pressure for the Sage and turns it into a bonus. `observe` adds each
 * loss as a fraction of max health, capped; every call first decays pressure for the ticks
 * elapsed.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;

/**
 * Scales the Sage's adaptive bonus from a bounded, decaying damage-pressure value.
 */
final class SageAdaptiveDefense {
    private double pressure;
    private long updated = Long.MIN_VALUE;
    private long lastLoss = Long.MIN_VALUE;

    double bonus(long now) {
        advance(now);
        // Linear in pressure: at half the cap this gives half the maximum bonus.
        return Config.read(Config.ENTITIES.sageAdaptiveMaxBonus)
                * pressure / Config.read(Config.ENTITIES.sageAdaptivePressureCap);
    }

    void observe(long now, float loss, float maxHealth) {
        advance(now);
        if (!Float.isFinite(loss) || !Float.isFinite(maxHealth)
                || loss <= 0.0F || maxHealth <= 0.0F) return;
        pressure = Math.min(Config.read(Config.ENTITIES.sageAdaptivePressureCap),
                pressure + loss / maxHealth);
        lastLoss = now;
    }

    private void advance(long now) {
        // A clock that went backwards wipes all pressure.
        if (updated != Long.MIN_VALUE && now < updated) reset();
        if (updated != Long.MIN_VALUE && lastLoss != Long.MIN_VALUE) {
            // Decay starts 20 ticks after the last loss; at cap/100 per tick, a full cap drains in
            // 100 ticks.
            long decayStart = Math.max(updated, lastLoss + 20L);
            long elapsed = Math.max(0L, now - decayStart);
            pressure = Math.max(0.0, pressure - elapsed
                    * Config.read(Config.ENTITIES.sageAdaptivePressureCap) / 100.0D);
        }
        updated = now;
    }

    void reset() {
        pressure = 0.0;
        lastLoss = Long.MIN_VALUE;
        updated = Long.MIN_VALUE;
    }
}
