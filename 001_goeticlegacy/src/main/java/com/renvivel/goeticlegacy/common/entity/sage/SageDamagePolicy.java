/*
 * Stateless damage arithmetic for the sage. levelFactor maps a level onto 0..1, and finalReduction
 * turns phase and enhancement into a flat fractional reduction. mitigate combines that reduction
 * with a phase-two adaptive bonus, guard halving and a 20-point ceiling. Phase-one hits are
 * bounded separately through capPhaseOne.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public final class SageDamagePolicy {
    public static final float PHASE_ONE_DAMAGE_CAP = 30.0F;
    public static final int PHASE_ONE_INVULNERABILITY_TICKS = 10;
    public static final double ADAPTIVE_MAX_BONUS = 0.15;
    public static final double ADAPTIVE_PRESSURE_CAP = 0.20;
    public static final int ADAPTIVE_HOLD_TICKS = 20;
    public static final int ADAPTIVE_DECAY_TICKS = 100;
    public static final float ARCANE_DAMAGE_CAP = 20.0F;
    public static final int ARCANE_INVULNERABILITY_TICKS = 15;

    private SageDamagePolicy() {
    }

    /**
     * Clamps the level to 1..5 and maps it onto quarter steps of 0..1. Level 3 gives (3-1)/4 =
     * 0.5, level 0 is treated as 1 and gives 0, and level 9 is treated as 5 and gives 1.
     */
    public static double levelFactor(int level) {
        return (Math.max(1, Math.min(level, 5)) - 1) / 4.0;
    }

    /**
     * Phase one reduces damage only once the enhancement is established, from 0.15 at level 1 to
     * 0.30 at level 5. Phase two always reduces it, from 0.20 to 0.40. Any other case gives no
     * reduction.
     */
    public static double finalReduction(SagePhase phase, boolean enhancementEstablished, int level) {
        if (phase == SagePhase.PHASE_ONE && enhancementEstablished) {
            return 0.15 + 0.15 * levelFactor(level);
        }
        if (phase == SagePhase.PHASE_TWO_PLACEHOLDER) {
            return 0.20 + 0.20 * levelFactor(level);
        }
        return 0.0;
    }

    public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level, float amount) {
        return mitigate(phase, enhancementEstablished, level, amount, 0);
    }

    public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level, float amount, int guards) {
        return mitigate(phase, enhancementEstablished, level, amount, guards, 0.0);
    }

    public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level, float amount, int guards, double adaptiveBonus) {
        // NaN, infinite, zero and negative amounts all yield 0, so the multiplication below only
        // ever sees a positive finite amount.
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        // Each guard (up to two) halves the damage in phase two.
        double guardMultiplier = phase == SagePhase.PHASE_TWO_PLACEHOLDER
                ? Math.pow(0.5, Math.max(0, Math.min(2, guards)))
                : 1.0;
        // The adaptive bonus counts only in phase two and is clamped to 0..0.15, with a non-finite
        // bonus treated as 0. Because the largest reduction is 0.40, the factor 1 - reduction -
        // bonus is never below 0.45.
        double bonus = phase == SagePhase.PHASE_TWO_PLACEHOLDER && Double.isFinite(adaptiveBonus)
                ? Math.max(0.0, Math.min(ADAPTIVE_MAX_BONUS, adaptiveBonus))
                : 0.0;
        // Worked example in phase two at level 5 with one guard, bonus 0.15 and amount 100: 100 ×
        // (1 - 0.40 - 0.15) × 0.5 = 22.5.
        float reduced = (float) (amount
                * (1.0 - finalReduction(phase, enhancementEstablished, level) - bonus)
                * guardMultiplier);
        // Only phase two is capped here, so the 22.5 above becomes 20. Phase-one results are left
        // uncapped by this method.
        return phase == SagePhase.PHASE_TWO_PLACEHOLDER
                ? Math.min(reduced, ARCANE_DAMAGE_CAP)
                : reduced;
    }

    /**
     * Bounds a phase-one hit to 0..30, and turns NaN or infinity into 0.
     */
    public static float capPhaseOne(float amount) {
        return Float.isFinite(amount) ? Math.max(0.0F, Math.min(amount, PHASE_ONE_DAMAGE_CAP)) : 0.0F;
    }
}
