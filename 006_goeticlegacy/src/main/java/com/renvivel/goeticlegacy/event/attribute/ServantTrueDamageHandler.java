/*
 * Gives extra true damage when a player's servant damages a living target, with the owner found
 * from the damage source through ServantOwnerUtils. The highest-priority listener runs the same
 * guards and attribute checks as the other one, but every path through it returns without changing
 * the event. The lowest-priority listener reads the raw damage stored in TrueDamageEventContext
 * and builds two amounts from the owner's four ratio and fixed attributes: piercing damage and
 * set-health damage. It applies both through TrueDamageUtils while the context's protected amount
 * is zeroed, then clears the context.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantTrueDamageHandler {

    // 最高优先级：检查仆从主人是否拥有穿透/定额真伤属性
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDamagePreMark(LivingDamageEvent event) {
        var target = event.getEntity();
        var source = event.getSource();
        if (target.m_9236_().f_46443_) return;
        if (source == null) return;
        // Events raised while TrueDamageUtils is already applying true damage to this target are
        // skipped, so the damage this class deals does not re-enter it.
        if (TrueDamageUtils.isApplyingTrueDamage(target)) return;
        if (!target.m_6084_()) return;

        var resolvedOwner = ServantOwnerUtils.resolveOwner(source);

        // Only a Player owner goes on; a null or non-player result from resolveOwner leaves the
        // event untouched.
        if (resolvedOwner instanceof Player owner) {
            boolean hasPiercing = owner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_RATIO.get()) > 0.0
                    || owner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_FIX.get()) > 0.0;
            boolean hasSetHealth = owner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO.get()) > 0.0
                    || owner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX.get()) > 0.0;
            // The method returns here when all four attributes are zero or less, and it also ends
            // just after when they are not, so the event is never modified.
            if (!hasPiercing && !hasSetHealth) return;
        }
    }

    // ===== 最低优先级 (承伤生效) =====
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // The pattern match both rejects client levels and binds the ServerLevel that the
        // TrueDamageUtils calls need.
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (source == null) return;
        if (TrueDamageUtils.isApplyingTrueDamage(target)) return;
        if (!target.m_6084_()) return;
        // Damage whose m_7640_ entity is a player is excluded, so only hits with some other
        // m_7640_ entity can get the servant bonus.
        if (source.m_7640_() instanceof Player) return;
        
        // The attacker here is the source's m_7639_ entity, not the resolved owner, and it is what
        // applyAbsoluteDamage receives.
        var attacker = source.m_7639_();
        var resolvedOwner = ServantOwnerUtils.resolveOwner(source);

        if (resolvedOwner instanceof Player owner) {
            // Both bonuses scale from the raw damage stored in the shared context, not from
            // event.getAmount(); a value of zero or less stops here.
            float rawDamage = TrueDamageEventContext.getRawDamage();
            if ((float) rawDamage <= 0.0F) return;

            double pierceRatio = owner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_RATIO.get());
            double pierceFix = owner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_FIX.get());
            
            double setHealthRatio = owner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO.get());
            double setHealthFix = owner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX.get());

            boolean hasPierce = pierceRatio > 0.0 || pierceFix > 0.0;
            boolean hasSetHealth = setHealthRatio > 0.0 || setHealthFix > 0.0;

            if (!hasPierce && !hasSetHealth) return;

            // Reset the protected amount while applying the extra damage; cleared again afterwards
            TrueDamageEventContext.protect(0.0F);
            try {
                // 1. Process Piercing Damage (absolute damage credited to the attacker)
                if (hasPierce) {
                    // Example: rawDamage 10, pierceRatio 0.2 and pierceFix 3 give 10 * 0.2 + 3 = 5
                    // absolute damage; a negative fixed part can bring the sum to zero or below,
                    // which skips the call.
                    double piercingDmg = rawDamage * pierceRatio + pierceFix;
                    if (piercingDmg > 0.0) {
                        TrueDamageUtils.applyAbsoluteDamage(serverLevel, target, attacker, (float) piercingDmg);
                    }
                }

                // 2. Process Set Health Damage
                if (hasSetHealth) {
                    // Example: rawDamage 8, setHealthRatio 0.5 and setHealthFix 0 give 4, which is
                    // applied through applyTrueDamage after any piercing damage.
                    double setHealthDmg = rawDamage * setHealthRatio + setHealthFix;
                    if (setHealthDmg > 0.0) {
                        TrueDamageUtils.applyTrueDamage(serverLevel, target, (float) setHealthDmg);
                    }
                }
            } finally {
                // Clearing inside finally keeps the zeroed protect state from carrying into later
                // events even when one of the damage calls throws.
                TrueDamageEventContext.clear();
            }
        }
    }
}
