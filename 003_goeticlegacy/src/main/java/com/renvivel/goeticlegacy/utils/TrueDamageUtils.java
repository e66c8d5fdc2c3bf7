/*
 * Deals damage to a living target, and every hurt call goes through hurtMarked.
 * applyPiercingTrueDamage hurts the target with a source built from the FALSE_JUSTICE damage type
 * in the level registry, credited to the attacker. applyTrueDamage writes the reduced value
 * straight back when it stays above zero and hurts only when it would not. If the value fails to
 * drop, it retries once on the next server tick. hurtMarked keeps a per-target depth counter in
 * persistent data while m_6469_ runs, so code reached from inside that call can detect it through
 * isApplyingTrueDamage.
 */
package com.renvivel.goeticlegacy.utils;

import auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TrueDamageUtils {
    /**
     * Key of the depth counter in the target's persistent data; it is removed again once the
     * outermost marked call finishes.
     */
    private static final String TRUE_DAMAGE_REENTRY_TAG = "goeticlegacy:true_damage_reentry";

    private TrueDamageUtils() {
    }

    /**
     * True while at least one hurtMarked call is running for this target; nested calls push the
     * depth above 1.
     */
    public static boolean isApplyingTrueDamage(LivingEntity target) {
        return target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG) > 0;
    }

    private static void markApplyingTrueDamage(LivingEntity target) {
        int depth = target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG);
        target.getPersistentData().m_128405_(TRUE_DAMAGE_REENTRY_TAG, depth + 1);
    }

    /**
     * At depth 1 or below the key is removed rather than kept at 0, so no leftover entry remains;
     * depth 2 becomes 1, and depth 1 deletes the key.
     */
    private static void unmarkApplyingTrueDamage(LivingEntity target) {
        int depth = target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG);
        if (depth <= 1) {
            target.getPersistentData().m_128473_(TRUE_DAMAGE_REENTRY_TAG);
            return;
        }
        target.getPersistentData().m_128405_(TRUE_DAMAGE_REENTRY_TAG, depth - 1);
    }

    private static void hurtMarked(LivingEntity target, DamageSource source, float amount) {
        // Marking first and unmarking in finally keeps the counter balanced even when m_6469_
        // throws.
        markApplyingTrueDamage(target);
        try {
            target.m_6469_(source, amount);
        } finally {
            unmarkApplyingTrueDamage(target);
        }
    }

    public static void applyPiercingTrueDamage(ServerLevel level, LivingEntity target, Entity attacker, float amount) {
        if (target.m_21224_()) return;
        if (amount <= 0.0F) return;
        Holder<DamageType> falseJustice = level.m_9598_()
            .m_175515_(Registries.f_268580_)
            .m_246971_(EnigmaticAddonDamageTypes.FALSE_JUSTICE);
        hurtMarked(target, new DamageSource(falseJustice, attacker), amount);
    }

    public static void applyTrueDamage(ServerLevel level, LivingEntity target, float amount) {
        if (target.m_21224_()) return;
        if (amount <= 0.0F) return;

        // Example: before 10 and amount 4 gives 6, written directly; amount 12 gives -2, so the
        // hurt path runs and the value is never written at or below zero here.
        float before = target.m_21223_();
        float newHealth = before - amount;
        if (newHealth <= 0.0F) {
            DamageSource source = level.m_269111_().m_269425_();
            hurtMarked(target, source, amount);
        } else {
            target.m_21153_(newHealth);
        }

        float after = target.m_21223_();
        // A drop of 0.001 or less counts as the change not taking effect, and one retry is queued
        // for the tick after the current m_129921_ count.
        if (after >= before - 0.001F) {
            level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_() + 1, () -> {
                // The retry is skipped once m_6084_ no longer holds, and it falls back to
                // hurtMarked when the direct write again fails to lower the value.
                if (!target.m_6084_()) return;
                float delayedBefore = target.m_21223_();
                float delayedNewHealth = delayedBefore - amount;
                if (delayedNewHealth <= 0.0F) {
                    DamageSource source = level.m_269111_().m_269425_();
                    hurtMarked(target, source, amount);
                    return;
                }
                target.m_21153_(delayedNewHealth);
                float delayedAfter = target.m_21223_();
                if (delayedAfter >= delayedBefore - 0.001F) {
                    DamageSource source = level.m_269111_().m_269425_();
                    hurtMarked(target, source, amount);
                }
            }));
        }
    }
}
