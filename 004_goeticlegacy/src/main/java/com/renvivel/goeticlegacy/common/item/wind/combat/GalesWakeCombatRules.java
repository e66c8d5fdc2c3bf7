/*
 * Pure helpers: whether the weapon takes control given the player's flags, and the reach used for
 * a stage.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

public final class GalesWakeCombatRules {
    private GalesWakeCombatRules() {
    }

    public static boolean controls(boolean owner, boolean usingItem, boolean sneaking,
                                   boolean inWater, boolean fallFlying) {
        return owner && !usingItem && !sneaking && !inWater && !fallFlying;
    }

    public static double reach(double attackRange, int stage) {
        if (!Double.isFinite(attackRange) || attackRange <= 0.0D) {
            return 0.0D;
        }
        // Range is capped at 32 before the stage bonus; for example range 3 at stage 2 gives 5,
        // and a non-finite or non-positive range gives 0.
        return Math.min(32.0D, attackRange) + GalesWakeAttackProfile.reachBonus(stage);
    }
}
