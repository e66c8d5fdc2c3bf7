package com.renvivel.goeticlegacy.common.item.spear;

import net.minecraft.world.phys.Vec3;

/**
 * Pure helpers for spear combat. Geometry and entity access live in {@link SpearCombat}.
 */
public final class SpearCombatMath {

    /**
     * Grace ticks for the attack strength check that gates a jab.
     */
    public static final float JAB_GRACE_TICKS = 5.0F;

    private SpearCombatMath() {
    }

    public static Vec3 displacement(Vec3 last, Vec3 current) {
        if (last == null) {
            // No previous position yields a zero step, so the first tick reports no speed.
            return Vec3.f_82478_;
        }
        return current.m_82546_(last);
    }

    /**
     * Forward speed of a mover minus that of a target along a direction, never negative.
     *
     * @return Blocks per second, given per-tick steps.
     */
    public static double relativeSpeed(Vec3 direction, Vec3 attackerStep, Vec3 targetStep) {
        // E.g. a step of (0.25, 0, 0) along direction (1, 0, 0) gives 5 blocks per second.
        double move = direction.m_82526_(attackerStep.m_82490_(20.0));
        double targetMove = direction.m_82526_(targetStep.m_82490_(20.0));
        return Math.max(0.0, move - targetMove);
    }

    /**
     * A jab needs a fully recharged attack.
     */
    public static boolean canJab(float attackStrengthScale) {
        return attackStrengthScale >= 1.0F;
    }

    /**
     * Whether the cooldown since the last contact with a target has elapsed.
     */
    public static boolean contactReady(long currentTick, long recordedContactTick, int cooldownTicks) {
        // Contact at tick 100 with a cooldown of 10 is ready again from tick 110 on.
        return currentTick - recordedContactTick >= cooldownTicks;
    }

    /**
     * Whether the charge has reached {@link SpearProfile#chargeDurationTicks()}.
     */
    public static boolean exhausted(int heldTicks, SpearProfile profile) {
        // E.g. delay 10 plus a damage window of 40 ends the charge at 50 held ticks.
        return heldTicks >= profile.chargeDurationTicks();
    }
}
