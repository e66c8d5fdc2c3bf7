/*
 * protects gives the on/off state of the shell. opacity fades in over the first 10 ticks of the
 * protected half and out over its last 10, using smoothstep. A negative start disables both.
 */
package com.renvivel.goeticlegacy.common.entity.sage.tower;

/** Arcane shell timing: protected for the first half of each 200-tick cycle. */
public final class SageTowerProtectionCycle {
	private SageTowerProtectionCycle() {}

	public static boolean protects(long start, long now) {
		return start >= 0L && now >= start && (now - start) % 200L < 100L;
	}

	public static float opacity(long start, double now) {
		if (start < 0L || !Double.isFinite(now) || now < start) return 0.0F;
		double age = (now - start) % 200.0;
		if (age >= 100.0) return 0.0F;
		// Example: age 5 gives edge 0.5 and opacity 0.5, while age 50 gives edge 5, clamped to 1.
		double edge = Math.min(age / 10.0, (100.0 - age) / 10.0);
		double t = Math.max(0.0, Math.min(1.0, edge));
		return (float) (t * t * (3.0 - 2.0 * t));
	}
}
