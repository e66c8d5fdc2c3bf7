/*
 * Lowers the damage taken by an entity whose owner is resolved from that entity, on the server, at
 * HIGH priority on LivingHurtEvent. A player owner's attributes supply a ratio cut and an AoE
 * resistance; ServantAoeResistanceManager decides the AoE resistance's effective value per hit.
 * School, lantern soul, illager squad and peeping book factors are computed regardless of the
 * owner and multiplied into the same chain. Dismissal damage and axis burrowing construct damage
 * pass through untouched.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.combat.aoe.ServantAoeResistanceManager;
import com.renvivel.goeticlegacy.common.item.book.PeepingBookOrdinaryEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerSquadEffects;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulSchoolEffects;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffectMath;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchoolEffectQuery;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Servant damage resistance handler.
 *
 * <ul>
 *   <li>{@link ModAttributes#SERVANT_DAMAGE_REDUCTION_RATIO} - percentage reduction.</li>
 *   <li>{@link ModAttributes#SERVANT_AOE_RESISTANCE} - AoE resistance, resolved by {@link ServantAoeResistanceManager}.</li>
 * </ul>
 *
 * <p>The owner attributes apply to servants whose owner, resolved through
 * {@link ServantOwnerUtils}, is a player. School, lantern soul, illager squad and
 * peeping book reductions are applied on top.</p>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantResistanceHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();

        // Server side only
        if (target.m_9236_().f_46443_) {
            return;
        }

        // Skip the internal dismiss-transition damage identity.
        if (event.getSource().m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }

        // Skip axis burrowing construct damage.
        if (event.getSource().m_276093_(AxisBurrowingConstructs.damageType())) {
            return;
        }

        // The owner is resolved from the hurt entity, because here the servant is the one taking
        // damage.
        LivingEntity owner = ServantOwnerUtils.resolveOwner(target);
        Player playerOwner = owner instanceof Player player ? player : null;
        double ratioReduction = playerOwner == null ? 0.0
                : playerOwner.m_21133_(ModAttributes.SERVANT_DAMAGE_REDUCTION_RATIO.get());
        double aoeResistance = playerOwner == null ? 0.0
                : playerOwner.m_21133_(ModAttributes.SERVANT_AOE_RESISTANCE.get());

        // Attribution also comes from the target. When of(target) returns null, the school part is
        // 0, but the lantern soul resistance is still added.
        ServantAttackAttribution attribution = ServantAttackAttribution.of(target);
        double schoolReduction = attribution == null ? 0.0 : ServantSchoolEffectMath.resistance(
                ServantSchoolEffectQuery.collect(attribution.owner()), ServantSchool.resolve(target));
        // School and lantern soul reductions share a cap of 1.0. There is no lower clamp, so a
        // negative sum makes the final factor larger than 1.
        schoolReduction = Math.min(1.0,
                schoolReduction + LanternSoulSchoolEffects.resistance(target, event.getSource()));
        double squadReduction = IllagerSquadEffects.resistance(target);
        double peeperFactor = PeepingBookOrdinaryEffects.resistanceMultiplier(target, event.getSource());

        // Does nothing when no factor would change the amount. AoE uses <= 0 because only a
        // positive resistance is passed to the manager below.
        if (ratioReduction == 0.0 && aoeResistance <= 0.0 && schoolReduction == 0.0
                && squadReduction == 0.0 && peeperFactor == 1.0) {
            return;
        }

        float damage = event.getAmount();
        if (damage <= 0.0f) {
            return;
        }

        float reducedDamage = damage;

        // 1. Ratio reduction.
        double clampedRatio = Math.max(-1.0, Math.min(1.0, ratioReduction));
        // The ratio is clamped to [-1, 1]. A ratio of 0.3 leaves 70% of the damage, -0.5 raises it
        // to 150%, and values above 1 cannot turn the damage negative.
        reducedDamage *= (float) (1.0 - clampedRatio);

        // 2. AoE resistance.
        // ServantAoeResistanceManager records the hit and returns the reduction to apply.
        if (aoeResistance > 0.0) {
            // This is reached only when the attribute is positive, which also means playerOwner is
            // non-null. The reduction returned by recordHit, not the raw attribute, is applied.
            double actualAoeReduction = ServantAoeResistanceManager
                    .recordHit(playerOwner, target, event.getSource(), aoeResistance);
            reducedDamage *= (float) (1.0 - actualAoeReduction);
        }

        // Example: 10 damage with ratio 0.2, school 0.25, squad 0.1 and peeper 1.0 gives 10 × 0.8
        // × 0.75 × 0.9 = 5.4. The outer max keeps the result from dropping below zero.
        event.setAmount(Math.max(0.0f, reducedDamage * (float) (1.0 - schoolReduction)
                * (float) (1.0 - squadReduction) * (float) peeperFactor));
    }

}
