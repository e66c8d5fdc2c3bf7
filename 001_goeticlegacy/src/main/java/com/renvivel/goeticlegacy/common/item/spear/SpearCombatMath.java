/*
 * Stateless helpers for spear contact. relativeSpeed multiplies per-tick displacements by 20 to
 * get blocks per second along the look vector: an attacker moving 0.5 per tick and a target moving
 * 0.1 per tick give 10 − 2 = 8, and a result below zero becomes 0. contactReady with lastContact
 * 100 and a cooldown of 10 first passes at tick 110.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import net.minecraft.world.phys.Vec3;

/** Predicates and vector calculations for spear contact. */
public final class SpearCombatMath {
    public static final float JAB_GRACE_TICKS = 5.0F;
    private SpearCombatMath() {}

    public static boolean canJab(float graceAdjustedStrength) {
        return graceAdjustedStrength >= 1F;
    }

    public static Vec3 displacement(Vec3 previous, Vec3 current) {
        return previous == null ? Vec3.ZERO : current.subtract(previous);
    }

    public static double relativeSpeed(Vec3 look, Vec3 attackerDisplacement, Vec3 targetDisplacement) {
        double attackerSpeed = look.dot(attackerDisplacement.scale(20D));
        double targetSpeed = look.dot(targetDisplacement.scale(20D));
        return Math.max(0D, attackerSpeed - targetSpeed);
    }

    public static boolean contactReady(long now, long lastContact, int cooldownTicks) {
        return now - lastContact >= cooldownTicks;
    }

    public static boolean exhausted(int heldTicks, SpearProfile profile) {
        return !profile.unlimitedCharge() && heldTicks >= profile.chargeDurationTicks();
    }
}
