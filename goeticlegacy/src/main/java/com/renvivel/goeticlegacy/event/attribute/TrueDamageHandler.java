package com.renvivel.goeticlegacy.event.attribute;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adds attribute-based true damage to player-dealt damage.
 *
 * <ul>
 *   <li>Only amplifies damage for {@link ITrueDamageSource} instances bearing raw damage</li>
 *   <li>Prevents triggering in a loop by checking {@link TrueDamageUtils#isApplyingTrueDamage}</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class TrueDamageHandler {

/**
 * True damage amplification:
 * <ul>
 *   <li>{@link ModAttributes#TRUE_DAMAGE_RATIO} - percentage of raw damage as true damage</li>
 *   <li>{@link ModAttributes#TRUE_DAMAGE_FIX} - fixed amount of true damage</li>
 * </ul>
 * Only applies when the source implements {@link ITrueDamageSource} and bears raw damage.
 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Yield to thunder chain damage
        if (ChainDamageSource.isThunderChain(source)) {
            return;
        }

        if (target.m_9236_().f_46443_) {
            return;
        }
        // This guard keeps damage applied by TrueDamageUtils from being amplified again.
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }
        if (source.m_276093_(ModDamageSource.DISMISSED)) {
            return;
        }

        // Skip axis burrowing construct damage.
        if (source.m_276093_(AxisBurrowingConstructs.damageType())) {
            return;
        }

        // Only sources implementing ITrueDamageSource can carry the raw value used below.
        if (!(source instanceof ITrueDamageSource tagged)) {
            return;
        }

        float scopedDamage = TrueDamageEventContext.getRawDamage(target, source);
        // A context value of 0 or more wins, and 0 then exits below. Only a negative value falls
        // back to the source's own raw damage.
        float rawDamage = scopedDamage >= 0.0f ? scopedDamage : tagged.goeticLegacy$getRawDamage();
        if (rawDamage <= 0.0f) {
            return;
        }

        // Only a player as the m_7639_ entity supplies the attributes.
        if (source.m_7639_() instanceof Player attacker) {
            double ratio = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_RATIO.get());
            double fixed = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_FIX.get());
            // Either attribute alone is enough. A negative one can cancel the other, which the
            // check below catches.
            if (ratio <= 0.0 && fixed <= 0.0) {
                return;
            }
            // For example, raw 12 with ratio 0.25 and fixed 2 gives 12 × 0.25 + 2 = 5.
            float trueDamage = (float) (rawDamage * ratio + fixed);
            if (trueDamage <= 0.0f) {
                return;
            }

            // Add the true damage directly onto the event amount
            float currentAmount = event.getAmount();
            // At LOWEST priority this sum is added after earlier handlers have scaled the amount,
            // so they do not reduce it.
            float newAmount = currentAmount + trueDamage;

            // setAmount must come before protect so the amplified amount is what gets protected.
            event.setAmount(newAmount);

            // Protect the amplified amount in the true damage event context.
            TrueDamageEventContext.protect(event);
        }
    }

    /**
     * Whether onLivingDamage would add a positive amount of true damage for this hit, checked with
     * the same conditions in the same order.
     */
    public static boolean willAddPositiveTrueDamage(LivingEntity target, DamageSource source) {
        if (ChainDamageSource.isThunderChain(source) || target.m_9236_().f_46443_
                || TrueDamageUtils.isApplyingTrueDamage(target)
                || source.m_276093_(ModDamageSource.DISMISSED)
                || source.m_276093_(AxisBurrowingConstructs.damageType())
                || !(source instanceof ITrueDamageSource tagged)) {
            return false;
        }
        float scopedDamage = TrueDamageEventContext.getRawDamage(target, source);
        float rawDamage = scopedDamage >= 0.0f ? scopedDamage : tagged.goeticLegacy$getRawDamage();
        if (rawDamage <= 0.0f || !(source.m_7639_() instanceof Player attacker)) {
            return false;
        }
        double ratio = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_RATIO.get());
        double fixed = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_FIX.get());
        if (ratio <= 0.0 && fixed <= 0.0) {
            return false;
        }
        return (float) (rawDamage * ratio + fixed) > 0.0f;
    }
}
