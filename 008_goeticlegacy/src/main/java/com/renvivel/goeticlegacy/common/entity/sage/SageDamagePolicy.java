/*
 * Computes how much damage the Sage takes. Phase one applies a percentage reduction only once
 * establishment is complete. Phase two applies its own percentage reduction, an adaptive bonus
 * reduction, a multiplier per living golem and a final cap. Each reduction grows linearly with a
 * room level clamped to 1 through 5. All live tuning values are read from Config on each call.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;

/** Damage reduction and caps applied to the Sage. */
public final class SageDamagePolicy {
	public static final float PHASE_ONE_DAMAGE_CAP = 30F;
	public static final int PHASE_ONE_INVULNERABILITY_TICKS = 10;
	public static final double ADAPTIVE_MAX_BONUS = 0.15D;
	public static final double ADAPTIVE_PRESSURE_CAP = 0.20D;
	public static final int ADAPTIVE_HOLD_TICKS = 20;
	public static final int ADAPTIVE_DECAY_TICKS = 100;
	public static final float ARCANE_DAMAGE_CAP = 20F;
	public static final int ARCANE_INVULNERABILITY_TICKS = 15;

	private SageDamagePolicy() {}

	/**
	 * Clamps the level to 1–5 and maps it linearly onto 0–1. Example: 3 gives 0.5, while 0 gives 0
	 * and 9 gives 1.
	 */
	public static double levelFactor(int level) {
		return (Math.max(1, Math.min(level, 5)) - 1) / 4D;
	}
	/**
	 * Any other phase, or phase one before establishment completes, gets no percentage reduction;
	 * results above 1 are capped at full reduction.
	 */
	public static double finalReduction(SagePhase phase, boolean establishmentCompleted, int roomLevel) {
		if (phase == SagePhase.PHASE_ONE && establishmentCompleted)
			return Math.min(1D, Config.read(Config.ENTITIES.sagePhaseOneReductionBase)
					+ Config.read(Config.ENTITIES.sagePhaseOneReductionGrowth) * levelFactor(roomLevel));
		if (phase == SagePhase.PHASE_TWO_PLACEHOLDER)
			return Math.min(1D, Config.read(Config.ENTITIES.sagePhaseTwoReductionBase)
					+ Config.read(Config.ENTITIES.sagePhaseTwoReductionGrowth) * levelFactor(roomLevel));
		return 0D;
	}
	public static float mitigate(SagePhase phase, boolean establishmentCompleted, int roomLevel,
			float damage) {
		return mitigate(phase, establishmentCompleted, roomLevel, damage, 0);
	}
	public static float mitigate(SagePhase phase, boolean establishmentCompleted, int roomLevel,
			float damage, int livingGolems) {
		return mitigate(phase, establishmentCompleted, roomLevel, damage, livingGolems, 0D);
	}

	public static float mitigate(SagePhase phase, boolean establishmentCompleted, int roomLevel,
			float damage, int livingGolems, double adaptiveBonus) {
		// Zero, negative and non-finite damage all become 0.
		if (!Float.isFinite(damage) || damage <= 0F) return 0F;
		// The golem multiplier counts at most two golems, so three or more golems give the same
		// multiplier as two.
		double golemMultiplier = phase == SagePhase.PHASE_TWO_PLACEHOLDER
				? Math.pow(SageCombatTuning.configuredGolemDamageMultiplier(),
				Math.max(0, Math.min(2, livingGolems)))
				: 1D;
		double adaptive = phase == SagePhase.PHASE_TWO_PLACEHOLDER && Double.isFinite(adaptiveBonus)
				? Math.max(0D, Math.min(Config.read(Config.ENTITIES.sageAdaptiveMaxBonus),
						adaptiveBonus)) : 0D;
		// Example: 10 damage with a 0.4 reduction, a 0.1 adaptive bonus and two golems gives 10 ×
		// 0.5 × multiplier², which is then capped. The factor is floored at 0, so reductions
		// summing past 1 give 0 rather than healing.
		float result = (float) (damage * Math.max(0D,
				1D - finalReduction(phase, establishmentCompleted, roomLevel) - adaptive)
				* golemMultiplier);
		return phase == SagePhase.PHASE_TWO_PLACEHOLDER
				? Math.min(result, Config.read(Config.ENTITIES.sagePhaseTwoDamageCap).floatValue())
				: result;
	}

	/**
	 * Clamps the damage to between 0 and the configured phase-one cap; NaN and infinite values
	 * give 0.
	 */
	public static float capPhaseOne(float damage) {
		return Float.isFinite(damage) ? Math.max(0F, Math.min(damage,
				Config.read(Config.ENTITIES.sagePhaseOneDamageCap).floatValue())) : 0F;
	}
}
