/*
 * Counts calls to `tick` during which the sage is alive, has AI, is in its combat phase with the
 * finale unused, is not casting and has no valid target. Once that quiet run is long enough, it
 * heals the sage slowly. Any busy call resets the count to zero.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import net.minecraft.nbt.CompoundTag;

final class SageRestRecovery {
    static final int DELAY_TICKS = 600;
    static final int INTERVAL_TICKS = 20;

    private int quietTicks;

    void engaged() {
        quietTicks = 0;
    }

    void tick(SageEntity sage) {
        if (!sage.m_6084_() || sage.m_21525_() || !sage.isCombatPhase() || sage.finaleConsumed()
                || sage.currentSpell() != SageSpellId.NONE || sage.isValidCombatTarget(sage.m_5448_())) {
            engaged();
            return;
        }
        // After 620 quiet ticks it heals 1 and drops back to 600, so each further 20 quiet ticks
        // heals 1 more.
        if (++quietTicks >= DELAY_TICKS + INTERVAL_TICKS) {
            quietTicks = DELAY_TICKS;
            sage.m_5634_(1.0F);
        }
    }

    void save(CompoundTag tag) {
        tag.m_128405_("SageRestTicks", quietTicks);
    }

    void load(CompoundTag tag) {
        // Clamped to 0..619, so a loaded count can trigger at most one heal on the next tick.
        quietTicks = Math.max(0, Math.min(DELAY_TICKS + INTERVAL_TICKS - 1, tag.m_128451_("SageRestTicks")));
    }
}
