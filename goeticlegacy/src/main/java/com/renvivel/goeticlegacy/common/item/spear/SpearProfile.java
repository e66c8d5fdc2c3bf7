/*
 * Describes a spear's charge as a delay followed by three windows, each a Condition with a tick
 * limit and speed minimums. chargeStage compares the ticks after the delay against the dismount,
 * knockback and damage limits in turn, so each later window only counts past the earlier limit.
 * Condition.test checks one window's tick limit and its speeds scaled by a factor.
 */
package com.renvivel.goeticlegacy.common.item.spear;

/** Immutable charge, lunge and hitbox profile for a spear item. */
public record SpearProfile(
		int delayTicks,
		Condition dismount,
		Condition knockback,
		Condition damage,
		float forwardMovement,
		float damageMultiplier,
		float hitboxMargin,
		float minReach,
		float maxReach,
		int stabSwingTicks,
		boolean unlimitedCharge) {

	/**
	 * The ten-argument form defaults unlimitedCharge to false.
	 */
	public SpearProfile(int delayTicks, Condition dismount, Condition knockback, Condition damage,
			float forwardMovement, float damageMultiplier, float hitboxMargin, float minReach,
			float maxReach, int stabSwingTicks) {
		this(delayTicks, dismount, knockback, damage, forwardMovement, damageMultiplier,
				hitboxMargin, minReach, maxReach, stabSwingTicks, false);
	}

	/** @return 0 during the delay, 1 to 3 for the dismount, knockback and damage windows, 4 once the charge has run out. */
	public int chargeStage(double heldTicks) {
		double active = heldTicks - delayTicks;
		// With a delay of 10 and limits 20, 40 and 60: held 5 gives 0, 25 gives 1, 45 gives 2 and
		// 65 gives 3. Held 80 gives 4 unless unlimitedCharge keeps it at 3.
		return active < 0D ? 0 : active <= dismount.maxDurationTicks() ? 1
				: active <= knockback.maxDurationTicks() ? 2
				: unlimitedCharge || active <= damage.maxDurationTicks() ? 3 : 4;
	}

	/**
	 * Total ticks until stage 4, ignoring unlimitedCharge.
	 */
	public int chargeDurationTicks() { return delayTicks + damage.maxDurationTicks(); }

	public record Condition(int maxDurationTicks, float minSpeed, float minRelativeSpeed) {
		public static Condition ofMinSpeed(int maxDurationTicks, float minSpeed) {
			return new Condition(maxDurationTicks, minSpeed, 0F);
		}

		public static Condition ofMinRelativeSpeed(int maxDurationTicks, float minRelativeSpeed) {
			return new Condition(maxDurationTicks, 0F, minRelativeSpeed);
		}

		public boolean test(int activeTicks, double forwardSpeed, double relativeSpeed, float speedFactor) {
			// Both speed minimums scale by speedFactor. The factory forms set the unused minimum
			// to 0, so that half passes for any non-negative speed.
			return activeTicks <= maxDurationTicks &&
					forwardSpeed >= minSpeed * speedFactor &&
					relativeSpeed >= minRelativeSpeed * speedFactor;
		}
	}
}
