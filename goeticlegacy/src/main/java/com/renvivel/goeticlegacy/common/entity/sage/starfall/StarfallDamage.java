/*
 * Applies Starfall damage to living entities using two custom damage types, goeticlegacy
 * starfall_impact and starfall_true. Amounts come from StarfallCombatRules or StarfallRules.
 * Ordinary damage goes through MagicDamageHandler, scaled by the caller's magic factor and the
 * school multiplier stored on the direct entity. True damage goes through TrueDamageUtils. Each
 * public path checks StarfallPlayerCast.permitsDamage first. A true hit counts only if the
 * victim's health or absorption actually fell.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;
import com.renvivel.goeticlegacy.event.attribute.MagicDamageHandler;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class StarfallDamage {
    public static final ResourceKey<DamageType> IMPACT = key("starfall_impact");
    public static final ResourceKey<DamageType> TRUE = key("starfall_true");

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("goeticlegacy", name));
    }

    private StarfallDamage() {
    }

    /** School multiplier stored in the direct entity's cast context, or 1.0 when there is none. */
    private static double schoolSnapshot(Entity direct) {
        // The cast context is read from the direct entity's persistent data. A missing context or
        // schools value leaves the damage unscaled.
        GeomancyCastContext cast = direct == null
                ? null
                : GeomancyCastContext.read(direct.getPersistentData());
        return cast == null || cast.schools() == null
                ? 1.0
                : cast.schools().snapshotOrNeutral();
    }

    private static DamageSource source(ServerLevel level, ResourceKey<DamageType> type, Entity direct, Entity owner) {
        // The damage type is looked up in the level's registry on every call, so both keys must
        // resolve there.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(type), direct, owner);
    }

    /** Deals true damage equal to the given fraction of the victim's maximum health. */
    public static boolean trueHit(ServerLevel level, LivingEntity victim, Entity direct, Entity owner,
                                  double fraction) {
        return trueHit(level, victim, direct, owner, fraction, 0.0F);
    }

    /** A pool hit: 5% of maximum health plus one point, as true damage. */
    public static boolean poolHit(ServerLevel level, LivingEntity victim, Entity direct, Entity owner) {
        return trueHit(level, victim, direct, owner, 0.05, 1.0F);
    }

    /**
     * A pool hit that, for a player cast, deals an ordinary and a true
     * component; otherwise falls back to the plain pool hit.
     */
    public static boolean poolHit(ServerLevel level, LivingEntity victim, Entity direct, Entity owner,
                                  boolean playerCast, double magic) {
        // For non-player casts, the magic factor is ignored.
        if (!playerCast) return poolHit(level, victim, direct, owner);
        if (!victim.m_6084_() || !StarfallPlayerCast.permitsDamage(owner, victim)) return false;
        float maximum = victim.m_21233_();
        // Both parts are always attempted. For example, maximum 40 with magic and school at 1
        // gives 0.8 ordinary and 0.8 true. Here the ordinary part counts on what hurtPreScaled
        // reports, without the health comparison that impact uses.
        boolean ordinary = MagicDamageHandler.hurtPreScaled(victim,
                source(level, IMPACT, direct, owner),
                (float)(StarfallCombatRules.poolOrdinaryDamage(maximum, true) * magic
                        * schoolSnapshot(direct)));
        boolean pure = trueAmount(level, victim, direct, owner,
                (float)StarfallCombatRules.poolTrueDamage(maximum, true));
        return ordinary || pure;
    }

    private static boolean trueHit(ServerLevel level, LivingEntity victim, Entity direct, Entity owner,
                                   double fraction, float fixed) {
        return trueAmount(level, victim, direct, owner,
                StarfallRules.damage(victim.m_21233_(), fraction) + fixed);
    }

    private static boolean trueAmount(ServerLevel level, LivingEntity victim, Entity direct, Entity owner,
                                      float amount) {
        // A dead victim, a forbidden pairing or a non-positive amount deals nothing and reports
        // false.
        if (!victim.m_6084_() || !StarfallPlayerCast.permitsDamage(owner, victim) || amount <= 0.0F) {
            return false;
        }
        float health = victim.m_21223_();
        float absorption = victim.m_6103_();
        // Counts as a hit only if health or absorption actually dropped.
        boolean reported = TrueDamageUtils.applyForcedDamage(level, victim,
                source(level, TRUE, direct, owner), amount);
        return reported && (victim.m_21223_() < health || victim.m_6103_() < absorption);
    }

    /**
     * Applies one impact's ordinary and true damage.  A core impact that
     * lands also grants Star Fracture and a short stun.
     */
    public static void impact(ServerLevel level, LivingEntity owner, Entity direct, LivingEntity victim,
                              boolean core, boolean lowAir, double ordinaryFactor, double trueFactor,
                              double magic, boolean playerCast) {
        impact(level, owner, direct, victim, core, lowAir, ordinaryFactor, trueFactor, magic,
                playerCast, 0);
    }

    /** As above, with the player potency scaling the true damage of a player cast. */
    public static void impact(ServerLevel level, LivingEntity owner, Entity direct, LivingEntity victim,
                              boolean core, boolean lowAir, double ordinaryFactor, double trueFactor,
                              double magic, boolean playerCast, int playerPotency) {
        if (!StarfallPlayerCast.permitsDamage(owner, victim)) return;
        // Maximum health is read before either hit, so the true part is sized from the same values
        // as the ordinary part.
        float maximum = victim.m_21233_();
        float health = victim.m_21223_();
        float absorption = victim.m_6103_();
        double ordinary = playerCast
                ? StarfallCombatRules.playerOrdinaryDamage(maximum, ordinaryFactor)
                // The falloff factor only applies outside the core and low-air cases.
                : (maximum * (core ? 0.50 : lowAir ? 0.35 : 0.25) + (core ? 12 : 4))
                * (core || lowAir ? 1.0 : ordinaryFactor);
        boolean reported = MagicDamageHandler.hurtPreScaled(victim, source(level, IMPACT, direct, owner),
                (float)(ordinary * magic * schoolSnapshot(direct)));
        boolean ordinaryHit = reported && (victim.m_21223_() < health || victim.m_6103_() < absorption);
        boolean pure = trueAmount(level, victim, direct, owner,
                (float)StarfallCombatRules.trueDamage(maximum, playerCast,
                        trueFactor, playerPotency));
        // The bonus needs a core hit, at least one landed part and a surviving victim. It adds a
        // 20-tick Stunned effect with hidden particles but a visible icon.
        if (core && (ordinaryHit || pure) && victim.m_6084_()) {
            GeomancyStatusService.grantStarFracture(victim, 5, 160);
            victim.m_7292_(new MobEffectInstance(GoetyEffects.STUNNED.get(),
                    20, 0, false, false, true));
        }
    }
}
