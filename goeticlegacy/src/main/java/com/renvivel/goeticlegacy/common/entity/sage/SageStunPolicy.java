/*
 * Decides whether a hit applies the Goety stunned effect. Casters that are not sages apply the
 * effect directly. Sage hits must pass a spell-source filter, then an eligibility check: a 20%
 * roll, or an automatic pass for area spells. After a successful sage stun, the victim's
 * persistent data records a grace tick, and further sage stuns are refused until the game time
 * reaches it.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class SageStunPolicy {
    /**
     * Persistent-data key holding the game time from which the victim may be sage-stunned again. A
     * missing key reads as 0, so there is no grace.
     */
    private static final String GRACE_UNTIL = "goeticlegacy:sage_stun_grace_until";

    private SageStunPolicy() {
    }

    /**
     * Any non-sage caster passes. A sage cast with no context is refused, and so are the BASIC and
     * GEOMANCY_MISSILE sources.
     */
    public static boolean allowsProjectileStun(boolean sageCast, GeomancyCastContext cast) {
        if (!sageCast) {
            return true;
        }
        if (cast == null) {
            return false;
        }
        return cast.spellSource() != GeomancyCastContext.Source.BASIC
                && cast.spellSource() != GeomancyCastContext.Source.GEOMANCY_MISSILE;
    }

    /**
     * The roll must be finite and in [0, 0.20), a 20% chance. A NaN or negative roll fails. Area
     * hits pass 0.0, so only the grace period and an existing stun can block them.
     */
    static boolean eligible(long now, long graceUntil, boolean alreadyStunned, double roll) {
        return !alreadyStunned && now >= graceUntil && Double.isFinite(roll) && roll >= 0.0 && roll < 0.20;
    }

    public static boolean apply(Entity caster, LivingEntity victim, int duration) {
        return apply(caster, victim, new MobEffectInstance(GoetyEffects.STUNNED.get(), duration, 0, false, false));
    }

    public static boolean apply(Entity caster, LivingEntity victim, MobEffectInstance effect) {
        return apply(caster, victim, effect, false);
    }

    public static boolean applyHit(
            Entity caster,
            LivingEntity victim,
            int ordinaryDuration,
            GeomancyCastContext cast
    ) {
        boolean sage = caster instanceof SageEntity;
        if (!allowsProjectileStun(sage, cast)) {
            return false;
        }
        // SLAM and THUNDERSTORM from a sage count as area hits. They skip the random roll and use
        // fixed durations instead of the caller's.
        boolean area = sage && cast != null && (
                cast.spellSource() == GeomancyCastContext.Source.SLAM
                        || cast.spellSource() == GeomancyCastContext.Source.THUNDERSTORM
        );
        int duration = area ? areaHitDuration(cast.spellSource()) : ordinaryDuration;
        return apply(caster, victim, new MobEffectInstance(GoetyEffects.STUNNED.get(), duration, 0, false, false), area);
    }

    static int areaHitDuration(GeomancyCastContext.Source source) {
        // SLAM stuns for 30. Every other source gets 100, and from applyHit only THUNDERSTORM
        // reaches this.
        return source == GeomancyCastContext.Source.SLAM ? 30 : 100;
    }

    private static boolean apply(Entity caster, LivingEntity victim, MobEffectInstance effect, boolean areaHit) {
        int duration = effect.m_19557_();
        // Nothing happens client-side, with a non-positive duration, or on a dead victim.
        if (victim.m_9236_().f_46443_ || duration <= 0 || !victim.m_6084_()) {
            return false;
        }
        if (!(caster instanceof SageEntity)) {
            return victim.m_7292_(effect);
        }
        long now = victim.m_9236_().m_46467_();
        if (!eligible(
                now,
                victim.getPersistentData().m_128454_(GRACE_UNTIL),
                victim.m_21023_(GoetyEffects.STUNNED.get()),
                areaHit ? 0.0 : victim.m_217043_().m_188500_()
        )) {
            return false;
        }
        boolean applied = victim.m_7292_(effect);
        if (applied) {
            // The grace period runs for the stun plus 60 more. For example, now 1000 and duration
            // 30 give a grace-until of 1090.
            victim.getPersistentData().m_128356_(GRACE_UNTIL, now + duration + 60L);
        }
        return applied;
    }
}
