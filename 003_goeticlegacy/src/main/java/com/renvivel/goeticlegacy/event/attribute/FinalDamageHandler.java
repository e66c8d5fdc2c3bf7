/*
 * Scales damage caused by a player by that player's FINAL_DAMAGE_MULTIPLIER attribute, on the
 * server only. It runs during LivingDamageEvent at HIGH priority, so lower-priority listeners see
 * the scaled amount.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class FinalDamageHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // 跳过客户端
        if (target.m_9236_().f_46443_) return;

        // 确保有伤害来源
        if (source == null) return;

        Entity attackerEntity = source.m_7639_();
        // Only a Player qualifies; any other or null entity ends the handler.
        if (!(attackerEntity instanceof Player attacker)) return;

        // 读取玩家的针对生物最终伤害倍率属性
        AttributeInstance inst = attacker.m_21051_(ModAttributes.FINAL_DAMAGE_MULTIPLIER.get());
        // A null instance means the attribute is absent, so the event is left untouched.
        if (inst == null) return;

        double multiplier = inst.m_22135_();
        if (multiplier == 1.0) return; // 默认值，无需处理

        // 计算最终伤害：原始伤害 × 倍率
        float damage = event.getAmount();
        // Example: 8 damage with multiplier 1.5 becomes 12. MagicDamageHandler also multiplies at
        // HIGH priority, and the products compose in either order: 8 × 1.5 × 2 = 24.
        event.setAmount((float) (damage * multiplier));
    }
}
