/*
 * Multiplies damage whose source ServantOwnerUtils.resolveOwner maps to a Player by that player's
 * SERVANT_FINAL_DAMAGE_MULTIPLIER attribute. It runs on the server during LivingDamageEvent at
 * HIGH priority.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.entity.ServantOwnerUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class ServantFinalDamageHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // 跳过客户端
        if (target.m_9236_().f_46443_) return;

        // 确保有攻击源
        if (source == null) return;

        LivingEntity owner = ServantOwnerUtils.resolveOwner(source);
        if (!(owner instanceof Player playerOwner)) return;

        double multiplier = playerOwner.m_21133_(ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get());
        // A value of exactly 1.0 leaves the amount alone and skips the write.
        if (multiplier == 1.0) return;

        float damage = event.getAmount();
        // Zero or negative damage is never rescaled. Example: 10 damage with multiplier 0.5
        // becomes 5, and multiplier 0 sets it to 0.
        if (damage <= 0F) return;
        event.setAmount((float) (damage * multiplier));

    }
}
