/*
 * Pure rules for the blade's combat code, covering who controls attacks, when a cooldown blocks,
 * and how far reach extends.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

public final class GalesWakeCombatRules {
    private GalesWakeCombatRules() {}

    public static boolean controls(boolean singleBlade, boolean usingItem, boolean crouching,
                                   boolean swimming, boolean fallFlying) {
        return singleBlade && !usingItem && !crouching && !swimming && !fallFlying;
    }

    public static boolean cooldownAllows(boolean remote, boolean onCooldown) {
        // A cooldown blocks only remote attacks.
        return !remote || !onCooldown;
    }

    /**
     * Reach attribute capped at 32 plus the stage's bonus; a non-finite or non-positive attribute
     * gives no reach.
     */
    public static double reach(double attribute, int stage) {
        if (!Double.isFinite(attribute) || attribute <= 0.0) {
            return 0.0;
        }
        // e.g. an attribute of 40 gives 32 plus the stage bonus, and 3 gives 3 plus it.
        return Math.min(32.0, attribute) + GalesWakeAttackProfile.reachBonus(stage);
    }
}
