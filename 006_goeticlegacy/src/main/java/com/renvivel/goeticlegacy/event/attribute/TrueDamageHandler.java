/*
 * At lowest priority, raises the damage of a hit whose m_7639_ entity is a player by a bonus built
 * from that player's TRUE_DAMAGE_RATIO and TRUE_DAMAGE_FIX attributes. The bonus is added only
 * when the source implements ITrueDamageSource and its snapshotted raw damage matches the
 * context's raw damage to within 0.001. The final amount is then passed to
 * TrueDamageEventContext.protect.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.damage.ITrueDamageSource;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class TrueDamageHandler {

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // 防止客户端触发
        if (target.m_9236_().f_46443_) return;

        TrueDamageEventContext.clear();
        float rawDamage = TrueDamageEventContext.getRawDamage();
        if ((float) rawDamage <= 0.0F) return;

        if (!(source instanceof ITrueDamageSource trackedSource)) return;
        float snapshotRaw = trackedSource.goeticLegacy$getRawDamage();
        if (snapshotRaw <= 0.0F) return;
        // A snapshot that differs from the context value by more than 0.001 gets no bonus, so the
        // raw damage used below agrees with the source's own record.
        if (Math.abs(snapshotRaw - (float) rawDamage) > 0.001f) return;

        if (!(source.m_7639_() instanceof Player attacker)) return;

        // 1. 获取真实伤害基础加成比例与定额加成
        double trueDamageRatio = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_RATIO.get());
        double trueDamageFixed = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_FIX.get());

        if (trueDamageRatio <= 0.0 && trueDamageFixed <= 0.0) return;

        // 2. 计算本次攻击能附带的额外真实伤害
        float bonusTrueDamage = (float) ((double) rawDamage * trueDamageRatio + trueDamageFixed);

        if ((float) bonusTrueDamage <= 0.0F) return;

        // 3. 把这部分真实伤害加到本次伤害上
        float currentAmount = event.getAmount();
        float newAmount = currentAmount + (float) bonusTrueDamage;

        event.setAmount(newAmount);
        
        // 4. 记录最终伤害值供保护机制使用
        TrueDamageEventContext.protect(newAmount);
    }
}
