/*
 * Turns raw weapon state into WeaponActionAnimationApi.Hand samples, with all times in ticks.
 * spear chooses between stab, charge and idle. galesWake maps an attack to MELEE or REMOTE and
 * shifts stages to start at 1. ultimate returns a charge or draw sample, or null so the caller
 * falls back to the attack. Out-of-range progress and negative times are left to Hand's
 * constructor to clamp.
 */
package com.renvivel.goeticlegacy.client.visual.action;

import com.renvivel.goeticlegacy.common.item.spear.SpearProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackProfile;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeAttackState;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeUltimateState;

final class WeaponActionSampling {
    private WeaponActionSampling() {}

    /** Samples a spear hand; an unlimited-charge spear's swing takes precedence over charging. */
    static WeaponActionAnimationApi.Hand spear(SpearProfile profile, boolean charging, double held,
                                               double swing, boolean mainHandSwing, double feedback) {
        // An unlimited-charge spear checks the swing before charging, so its stab reads as STAB
        // even mid-charge. Elapsed is the clamped swing times stabSwingTicks; swing 0.25 with 8
        // stab ticks gives elapsed 2.
        if (profile.unlimitedCharge() && mainHandSwing && swing > 0)
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.SPEAR,
                    WeaponActionAnimationApi.Action.STAB, 1, swing, WeaponActionAnimationApi.unit(swing) * profile.stabSwingTicks(),
                    profile.stabSwingTicks(), 0, false, true, feedback);
        if (charging) {
            double elapsed = WeaponActionAnimationApi.positive(held);
            // Progress is elapsed over chargeDurationTicks and may exceed 1 past full charge,
            // until Hand clamps it.
            int stage = profile.chargeStage(elapsed);
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.SPEAR,
                    WeaponActionAnimationApi.Action.CHARGE, stage, elapsed / profile.chargeDurationTicks(), elapsed,
                    profile.chargeDurationTicks(), 0, false, true, feedback);
        }
        if (mainHandSwing && swing > 0)
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.SPEAR,
                    WeaponActionAnimationApi.Action.STAB, 1, swing, WeaponActionAnimationApi.unit(swing) * profile.stabSwingTicks(),
                    profile.stabSwingTicks(), 0, false, true, feedback);
        return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.SPEAR,
                WeaponActionAnimationApi.Action.IDLE, 0, 0, 0, 0, 0, false, true, feedback);
    }

    /** Samples a Gale's Wake attack; a missing or finished attack reads as idle. */
    static WeaponActionAnimationApi.Hand galesWake(GalesWakeAttackState.Attack attack, double now,
                                                   boolean predicted, boolean poseEligible) {
        // now equal to end already counts as finished and reads as IDLE.
        if (attack == null || now >= attack.end())
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.GALES_WAKE,
                    WeaponActionAnimationApi.Action.IDLE, 0, 0, 0, 0, 0, false, poseEligible, 0);
        return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.GALES_WAKE,
                GalesWakeAttackProfile.remote(attack.stage())
                        ? WeaponActionAnimationApi.Action.REMOTE : WeaponActionAnimationApi.Action.MELEE,
                attack.stage() + 1, attack.progress(now), now - attack.start(), attack.duration(),
                attack.serial(), predicted, poseEligible, 0);
    }

    static WeaponActionAnimationApi.Hand ultimate(GalesWakeUltimateState.Phase phase, double now, long start,
                                                  long draw, long serial, boolean poseEligible) {
        // The charge uses a fixed 60-tick scale. At 30 ticks after start, progress is 0.5.
        if (phase == GalesWakeUltimateState.Phase.CHARGE)
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.GALES_WAKE,
                    WeaponActionAnimationApi.Action.ULTIMATE_CHARGE, 0, (now - start) / 60.0, now - start,
                    60, serial, false, poseEligible, 0);
        // DRAW and RIFT share a 25-tick window starting at draw. At draw + 10 progress is 0.4, and
        // from draw + 25 onward the method returns null. A now before draw gives negative values,
        // which Hand clamps to 0.
        if ((phase == GalesWakeUltimateState.Phase.DRAW || phase == GalesWakeUltimateState.Phase.RIFT) && now < draw + 25)
            return new WeaponActionAnimationApi.Hand(WeaponActionAnimationApi.Weapon.GALES_WAKE,
                    WeaponActionAnimationApi.Action.ULTIMATE_DRAW, 1, (now - draw) / 25.0, now - draw,
                    25, serial, false, poseEligible, 0);
        // Any phase other than CHARGE, DRAW or RIFT also returns null here.
        return null;
    }
}
