/*
 * Adds extra damage on top of each hit a player deals to a living target on the server. The single
 * listener reads the event's current amount and two attributes from the attacking player. It
 * combines them as amount × ratio + fixed and passes the result to TrueDamageUtils.
 * TrueDamageUtils also supplies the check that stops that follow-up damage from being processed
 * again.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 监听 {@link LivingDamageEvent}，在玩家打出伤害后触发真实伤害。
 * <ul>
 *   <li>真实伤害比例：{@code trueDamageRatio × 原始伤害}</li>
 *   <li>真实伤害固定：{@code trueDamageFix}（与原始伤害无关）</li>
 * </ul>
 * 最终真实伤害 = 上述两者之和。
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class TrueDamageHandler {

    /**
     * Lowest priority makes this run after other listeners, so the amount read below already
     * includes their changes.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // 获取目标实体
        LivingEntity target = event.getEntity();

        // 获取伤害来源
        DamageSource source = event.getSource();

        // 仅在服务端处理
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (source == null) {
            return;
        }

        // 防止递归触发：目标正在承受我们施加的真实伤害时直接返回
        if (TrueDamageUtils.isApplyingTrueDamage(target)) {
            return;
        }

        // 获取攻击者
        Entity attackerEntity = source.m_7639_();
        // Hits whose source yields no entity, or a non-player entity such as a mob, stop here.
        if (!(attackerEntity instanceof Player attacker)) {
            return;
        }

        // 检查目标是否有效（例如未死亡）
        if (!target.m_6084_()) {
            return;
        }

        // 读取玩家的真实伤害属性
        double ratio = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_RATIO.get());
        double fixed = attacker.m_21133_(ModAttributes.TRUE_DAMAGE_FIX.get());

        // 如果两个属性都不为正，则不会触发真实伤害
        if (ratio <= 0 && fixed <= 0) {
            return;
        }

        // 获取本次攻击的伤害总量（取自 event.getAmount()）
        float baseDamage = event.getAmount();
        if (baseDamage <= 0) {
            return;
        }

        // 计算最终真实伤害 = 伤害 × 比例 + 固定值
        double trueDamage = baseDamage * ratio + fixed;
        // Example: a hit of 10 with ratio 0.2 and fixed 3 gives 10 × 0.2 + 3 = 5. One negative
        // part can cancel the other: ratio 0.5 with fixed -6 on a 10 hit gives -1, so nothing is
        // applied.
        if (trueDamage <= 0) {
            return;
        }

        // 应用真实伤害
        TrueDamageUtils.applyTrueDamage(level, target, (float) trueDamage);
    }
}
