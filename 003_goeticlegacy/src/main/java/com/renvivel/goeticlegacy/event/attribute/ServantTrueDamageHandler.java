/*
 * Deals extra true damage on top of damage whose source resolves to a Player owner, using that
 * owner's four SERVANT_*_TRUE_DAMAGE attributes. It runs during LivingDamageEvent at LOWEST
 * priority. Each kind is computed as the event amount times a ratio plus a fixed value. Each is
 * dealt through TrueDamageUtils, while the event's own amount is left unchanged.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantTrueDamageHandler {

    /**
     * LOWEST priority means baseDamage already includes changes from the HIGH-priority handlers,
     * such as ServantFinalDamageHandler's multiplier.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Only a ServerLevel passes, which skips clients and supplies the level that both
        // TrueDamageUtils calls take.
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        if (source == null) return;

        // 跳过本 handler 自己造成的真实伤害，避免递归
        if (TrueDamageUtils.isApplyingTrueDamage(target)) return;
        // Targets for which m_6084_ returns false are skipped.
        if (!target.m_6084_()) return;

        // attacker is passed only to the piercing call; owner resolution works from the source.
        Entity attacker = source.m_7639_();

        // 解析主人
        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        if (!(owner instanceof Player playerOwner)) return;

        float baseDamage = event.getAmount();
        if (baseDamage <= 0f) return;

        double piercingRatio = playerOwner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_RATIO.get());
        double piercingFixed = playerOwner.m_21133_(ModAttributes.SERVANT_PIERCING_TRUE_DAMAGE_FIX.get());
        double setHealthRatio = playerOwner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_RATIO.get());
        double setHealthFixed = playerOwner.m_21133_(ModAttributes.SERVANT_SET_HEALTH_TRUE_DAMAGE_FIX.get());

        // Example: base 10 with piercing ratio 0.2 and fixed 1 gives 3 piercing damage.
        double piercingTrueDamage = baseDamage * piercingRatio + piercingFixed;
        if(piercingTrueDamage > 0) TrueDamageUtils.applyPiercingTrueDamage(level, target, attacker, (float) piercingTrueDamage);
        // Both amounts come from the same baseDamage, so the piercing call does not change this
        // value. With ratio 0 and fixed 0 the result is 0 and no call is made.
        double setHealthTrueDamage = baseDamage * setHealthRatio + setHealthFixed;
        if(setHealthTrueDamage > 0) TrueDamageUtils.applyTrueDamage(level, target, (float) setHealthTrueDamage);
    }
}
