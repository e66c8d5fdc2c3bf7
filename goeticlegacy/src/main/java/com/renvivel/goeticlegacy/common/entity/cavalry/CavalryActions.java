/*
 * Fixes the tick timings of cavalry attack animations and answers whether a given animation age
 * lies in a hit, weapon or charge window. Foot variants shift the thrust window one tick earlier
 * while keeping its length.
 */
package com.renvivel.goeticlegacy.common.entity.cavalry;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;

public final class CavalryActions {
	public static final int GUARD_RAISE = 16;
	public static final int THRUST_HIT = 9;
	public static final int THRUST_END = 13;
	public static final int THRUST_DURATION = 20;
	/**
	 * The foot thrust window runs over ticks 8..12 instead of 9..13.
	 */
	public static final int FOOT_THRUST_HIT = THRUST_HIT - 1;
	public static final int FOOT_THRUST_END = THRUST_END - 1;
	public static final int FOOT_THRUST_DURATION = THRUST_DURATION;
	public static final int CHARGE_READY = 20;
	public static final int CHARGE_END = 52;
	public static final int CHARGE_DURATION = 70;
	public static final int STOMP_HIT = 35;
	public static final int STOMP_DURATION = 40;
	public static final float THROW_PLAYBACK_SPEED = 1.5F;
	public static final int THROW_RELEASE = 28;
	public static final int REFORM_START = 29;
	public static final int REFORM_SOLID = 38;
	public static final int THROW_DURATION = 43;
	/**
	 * While this is false, canThrow is true only for mounted cavalry.
	 */
	public static final boolean FOOT_THROW_ENABLED = false;

	private CavalryActions() {}

	public static boolean canThrow(boolean footCavalry) {
		return !footCavalry || FOOT_THROW_ENABLED;
	}

	public static boolean hasWeapon(StatueEntityState state, float age) {
		// During RANGED_CHARGE the weapon is absent from tick 28 up to 37. For example, age 30
		// gives false and age 38 gives true.
		return state != StatueEntityState.RANGED_CHARGE || age < THROW_RELEASE || age >= REFORM_SOLID;
	}

	/**
	 * The window is half-open: ticks 20 through 51 hit.
	 */
	public static boolean chargeHit(int age) { return age >= CHARGE_READY && age < CHARGE_END; }
	public static boolean thrustHit(boolean footCavalry, int age) {
		// Both ends are inclusive, so mounted riders hit on ticks 9..13 and foot cavalry on 8..12.
		return age >= (footCavalry ? FOOT_THRUST_HIT : THRUST_HIT)
				&& age <= (footCavalry ? FOOT_THRUST_END : THRUST_END);
	}

	/**
	 * Ages 0..20 map to 0..1 s at 20 ticks per second, and 20..52 stretch to 1..5.5 s. Later ages
	 * run in real time, capped at 6.4 s. Age 36 gives 1+16*4.5/32 = 3.25, and age 80 gives 6.9,
	 * capped to 6.4.
	 */
	public static float chargeSeconds(float age) {
		if (age <= CHARGE_READY) return Math.max(0.0F, age) / 20.0F;
		if (age < CHARGE_END) return 1.0F + (age - CHARGE_READY) * 4.5F / (CHARGE_END - CHARGE_READY);
		return Math.min(6.4F, 5.5F + (age - CHARGE_END) / 20.0F);
	}
}
