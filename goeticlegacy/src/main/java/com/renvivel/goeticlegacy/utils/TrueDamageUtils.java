package com.renvivel.goeticlegacy.utils;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageGate;
import com.renvivel.goeticlegacy.common.damage.IForcedDamagePolicy;
import com.renvivel.goeticlegacy.common.damage.IForcedDamageTarget;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.TrueDamageHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * True damage utilities.
 * Damage is routed through targets implementing {@link IForcedDamageTarget}, after gate and policy checks.
 */
public final class TrueDamageUtils {
    /**
     * The value under this key is a nesting depth, not a flag. Nested forced damage on the same
     * entity keeps it marked until the outermost call unmarks.
     */
    private static final String TRUE_DAMAGE_REENTRY_TAG = "goeticlegacy:true_damage_reentry";

    private TrueDamageUtils() {
    }

    /**
     * Check if the target is currently inside a forced damage application.
     *
     * @param target Target to check
     * @return Whether in the chain
     */
    public static boolean isApplyingTrueDamage(LivingEntity target) {
        // Any depth above zero means at least one forced damage application on this target has not
        // returned yet.
        return target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG) > 0;
    }

    private static void markApplyingTrueDamage(LivingEntity target) {
        int depth = target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG);
        target.getPersistentData().m_128405_(TRUE_DAMAGE_REENTRY_TAG, depth + 1);
    }

    private static void unmarkApplyingTrueDamage(LivingEntity target) {
        int depth = target.getPersistentData().m_128451_(TRUE_DAMAGE_REENTRY_TAG);

        // At depth 1 or below, the entry is handled by a separate call instead of writing depth
        // minus one. This also covers an entry that was never set.
        if (depth <= 1) {
            target.getPersistentData().m_128473_(TRUE_DAMAGE_REENTRY_TAG);
        } else {
            target.getPersistentData().m_128405_(TRUE_DAMAGE_REENTRY_TAG, depth - 1);
        }
    }

    /**
     * Apply forced damage with a piercing source attributed to the attacker.
     *
     * @param level    Server-side level.
     * @param target   Victim.
     * @param attacker Attacker's entity.
     * @param amount   Damage value.
     */
    public static void applyAbsoluteDamage(ServerLevel level, LivingEntity target, Entity attacker, float amount) {
        DamageSource source = buildPiercingSource(level, attacker);
        applyForcedDamage(level, target, source, amount);
    }

    /**
     * Builds the piercing damage source: EnigmaticAddons' False Justice source when that mod is loaded,
     * otherwise a plain source from the level's damage sources.
     *
     * @param level    Server-side level.
     * @param attacker Attacker's entity.
     * @return Damage source.
     */
    private static DamageSource buildPiercingSource(ServerLevel level, Entity attacker) {
        // The attacker is passed in both entity positions of the False Justice source.
        if (EnigmaticAddonsHelper.isLoaded())
            return TrueDamageHelper.getFalseJusticeDamageSource(level, attacker, attacker);
        return level.m_269111_().m_269425_();
    }

    /**
     * Same as {@link #applyAbsoluteDamage}.
     *
     * @param level    server level
     * @param target   target
     * @param attacker attacker
     * @param amount   damage amount
     */
    public static void applyPiercingTrueDamage(ServerLevel level, LivingEntity target, Entity attacker, float amount) {
        DamageSource source = buildPiercingSource(level, attacker);
        applyForcedDamage(level, target, source, amount);
    }

    /**
     * Apply forced damage with a plain level damage source that has no attacker.
     *
     * @param level  server level
     * @param target target
     * @param amount damage amount
     */
    public static void applyTrueDamage(ServerLevel level, LivingEntity target, float amount) {
        // This never uses the False Justice source, even when EnigmaticAddons is loaded, and no
        // attacker is attached.
        applyForcedDamage(level, target, level.m_269111_().m_269425_(), amount);
    }

    /**
     * Applies forced damage through the target's {@link IForcedDamageTarget} bridge.
     *
     * @param level           server level
     * @param requestedTarget target entity
     * @param source          damage source
     * @param amount          damage amount
     * @return {@code true} when the bridge reports damage dealt
     */
    public static boolean applyForcedDamage(ServerLevel level, LivingEntity requestedTarget, DamageSource source, float amount) {
        // Client levels, DISMISSED sources, NaN, infinite and non-positive amounts all return
        // false before any gate or policy is consulted.
        if (level == null || requestedTarget == null || source == null || level.f_46443_
                || source.m_276093_(ModDamageSource.DISMISSED)
                || !Float.isFinite(amount) || amount <= 0.0F) {
            return false;
        }
        // The requested target may veto here, and the redirected target may veto again below, so
        // both entities get a say.
        if (requestedTarget instanceof IForcedDamageGate gate && !gate.goeticLegacy$allowForcedDamage(source)) {
            return false;
        }

        LivingEntity target = requestedTarget;
        if (requestedTarget instanceof IForcedDamagePolicy policy) {
            target = policy.goeticLegacy$forcedDamageTarget();
            // A policy that yields null drops the damage entirely.
            if (target == null) {
                return false;
            }
        }
        if (target instanceof IForcedDamageGate gate && !gate.goeticLegacy$allowForcedDamage(source)) {
            return false;
        }

        // Targets without the bridge, and those for which m_21224_ is true, take no damage and
        // return false.
        if (target instanceof IForcedDamageTarget bridge && !target.m_21224_()) {
            // The depth is raised before and lowered in finally, so it is restored even if
            // forceDamage throws. isApplyingTrueDamage is true during the call.
            markApplyingTrueDamage(target);
            try {
                return bridge.goeticLegacy$forceDamage(source, amount) > 0.0F;
            } finally {
                unmarkApplyingTrueDamage(target);
            }
        }
        return false;
    }
}
