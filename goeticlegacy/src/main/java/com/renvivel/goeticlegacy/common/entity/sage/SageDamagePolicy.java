/*
 * Turns raw hit damage into the damage a Sage takes, using a config-driven reduction that grows
 * with a 1–5 level, a phase-two golem multiplier, adaptive resistance and per-phase caps.
 * finalReduction feeds the full mitigate, and the shorter overloads pass zero golems and zero
 * adaptive resistance; capPhaseOne is a separate clamp.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.Config;

public final class SageDamagePolicy {
	public static final float PHASE_ONE_DAMAGE_CAP = 30.0F;
	public static final double ADAPTIVE_MAX_BONUS = 0.15D;
	public static final double ADAPTIVE_PRESSURE_CAP = 0.20D;
	public static final int ADAPTIVE_HOLD_TICKS = 20;
	public static final int ADAPTIVE_DECAY_TICKS = 100;
	public static final float ARCANE_DAMAGE_CAP = 20.0F;

	private SageDamagePolicy() {
	}

	public static int phaseOneInvulnerabilityTicks() {
		return Config.read(Config.ENTITIES.sagePhaseOneInvulnerabilityTicks);
	}

	public static int phaseTwoInvulnerabilityTicks() {
		return Config.read(Config.ENTITIES.sagePhaseTwoInvulnerabilityTicks);
	}

	/**
	 * Clamps level to 1..5 and maps it linearly onto 0..1: level 1 or below gives 0, level 3 gives
	 * 0.5, and level 5 or above gives 1.
	 */
	public static double levelFactor(int level) {
		return (Math.max(1, Math.min(level, 5)) - 1) / 4.0D;
	}

	/**
	 * PHASE_ONE reduces only once the enhancement is established, PHASE_TWO_PLACEHOLDER always
	 * reduces, and any other phase gets 0. Example: base 0.2 and growth 0.4 at level 3 give 0.2 +
	 * 0.4 * 0.5 = 0.4, and the sum is capped at 1.
	 */
	public static double finalReduction(SagePhase phase, boolean enhancementEstablished, int level) {
		if (phase == SagePhase.PHASE_ONE && enhancementEstablished) {
			return Math.min(1.0D, Config.read(Config.ENTITIES.sagePhaseOneReductionBase) +
					Config.read(Config.ENTITIES.sagePhaseOneReductionGrowth) * levelFactor(level));
		}
		if (phase == SagePhase.PHASE_TWO_PLACEHOLDER) {
			return Math.min(1.0D, Config.read(Config.ENTITIES.sagePhaseTwoReductionBase) +
					Config.read(Config.ENTITIES.sagePhaseTwoReductionGrowth) * levelFactor(level));
		}
		return 0.0D;
	}

	public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level, float raw) {
		return mitigate(phase, enhancementEstablished, level, raw, 0);
	}

	public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level, float raw, int liveGolems) {
		return mitigate(phase, enhancementEstablished, level, raw, liveGolems, 0.0D);
	}

	public static float mitigate(SagePhase phase, boolean enhancementEstablished, int level,
			float raw, int liveGolems, double adaptiveReduction) {
		// NaN, infinite, zero and negative hits all become 0, so no NaN reaches the
		// multiplications below.
		if (!Float.isFinite(raw) || raw <= 0.0F) {
			return 0.0F;
		}
		// In phase two each live golem (up to two) applies the configured golem damage multiplier.
		double golemMultiplier = phase == SagePhase.PHASE_TWO_PLACEHOLDER
				? Math.pow(SageCombatTuning.configuredGolemDamageMultiplier(), Math.max(0, Math.min(2, liveGolems)))
				: 1.0D;
		// Adaptive resistance applies only in phase two and is capped by the configured maximum bonus.
		double adaptive = phase == SagePhase.PHASE_TWO_PLACEHOLDER && Double.isFinite(adaptiveReduction)
				? Math.max(0.0D, Math.min(Config.read(Config.ENTITIES.sageAdaptiveMaxBonus), adaptiveReduction))
				: 0.0D;
		// Reduction and adaptive resistance are summed, their complement is floored at 0, and the
		// golem multiplier then scales the result. Example: raw 20, reduction 0.4, adaptive 0.15
		// and a multiplier of 0.5 with two golems give 20 * 0.45 * 0.25 = 2.25.
		float mitigated = (float) (raw * Math.max(0.0D, 1.0D - finalReduction(phase, enhancementEstablished, level) - adaptive) *
				golemMultiplier);
		// Phase-one damage is returned uncapped here.
		return phase == SagePhase.PHASE_TWO_PLACEHOLDER
				? Math.min(mitigated, Config.read(Config.ENTITIES.sagePhaseTwoDamageCap).floatValue()) : mitigated;
	}

	public static float capPhaseOne(float amount) {
		// Non-finite input gives 0; any other amount is clamped between 0 and the configured
		// phase-one cap.
		return Float.isFinite(amount) ? Math.max(0.0F, Math.min(amount, Config.read(Config.ENTITIES.sagePhaseOneDamageCap).floatValue())) : 0.0F;
	}
}
