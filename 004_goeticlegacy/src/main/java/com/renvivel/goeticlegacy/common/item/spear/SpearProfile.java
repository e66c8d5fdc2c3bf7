package com.renvivel.goeticlegacy.common.item.spear;

/**
 * Per-item tuning for a spear's charge and jab.
 *
 * @param delayTicks       ticks the use must be held before contacts count.
 * @param dismount         condition for dismounting a riding target.
 * @param knockback        condition for knocking the target back.
 * @param damage           condition for damaging the target; its duration also ends the charge.
 * @param forwardMovement  forward movement tuning.
 * @param damageMultiplier scale of the relative speed added to charge damage.
 * @param hitboxMargin     extra margin around each hitbox for near misses; zero uses exact hitboxes.
 * @param minReach         start of the thrust ray in blocks, from the eye along the look vector.
 * @param maxReach         end of the thrust ray in blocks.
 * @param stabSwingTicks   length of the stab swing, in ticks.
 */
public record SpearProfile(int delayTicks, SpearProfile.Condition dismount, SpearProfile.Condition knockback,
                           SpearProfile.Condition damage, float forwardMovement, float damageMultiplier,
                           float hitboxMargin, float minReach, float maxReach, int stabSwingTicks) {

    public int chargeDurationTicks() {
        // The damage window alone sets the length, e.g. 10 + 40 = 50 ticks; longer dismount or
        // knockback windows are cut off there.
        return delayTicks + damage.maxDurationTicks();
    }

    /**
     * A threshold test on the forward speed of the wielder and its speed relative to the target.
     *
     * @param maxDurationTicks active-phase ticks (after {@link SpearProfile#delayTicks()}) the action stays
     *                         available for.
     * @param minSpeed         minimum forward speed in blocks per second, scaled by the speed factor.
     * @param minRelativeSpeed minimum relative speed in blocks per second, scaled by the speed factor.
     */
    public record Condition(int maxDurationTicks, float minSpeed, float minRelativeSpeed) {

        public static Condition ofMinSpeed(int maxDurationTicks, float minSpeed) {
            // A relative minimum of zero always passes, since relative speed is never negative.
            return new Condition(maxDurationTicks, minSpeed, 0.0F);
        }

        public static Condition ofMinRelativeSpeed(int maxDurationTicks, float minRelativeSpeed) {
            return new Condition(maxDurationTicks, 0.0F, minRelativeSpeed);
        }

        public boolean test(int activeTicks, double forwardSpeed, double relativeSpeed, float speedFactor) {
            // All bounds are inclusive, e.g. maxDurationTicks 20 still passes on active tick 20,
            // and minSpeed 4 with factor 0.2 needs only 0.8.
            return activeTicks <= maxDurationTicks
                    && forwardSpeed >= minSpeed * speedFactor
                    && relativeSpeed >= minRelativeSpeed * speedFactor;
        }
    }
}
