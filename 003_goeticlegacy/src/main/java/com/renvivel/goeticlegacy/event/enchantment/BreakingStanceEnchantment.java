/*
 * On every server tick of a player, rebuilds one additive modifier on the servant invulnerability
 * reduction attribute. Its value comes from the Breaking Stance levels summed across all equipped
 * crowns. The modifier is removed first and added back only when the sum is positive, so
 * unequipping or disenchanting a crown drops the bonus on the next tick.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.utils.CuriosHelper;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 破坏姿势附魔事件处理器
 * 每个冠冕等级提供： servantInvulReduction += 0.5
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BreakingStanceEnchantment {
    /** 破坏姿势属性修饰符的 UUID，用于精确移除属性 */
    private static final UUID UUID_BREAKING_STANCE = UUID.fromString("ec32bcd4-d759-498f-b5f7-313a14fb8620");

    /**
     * 每 tick 更新玩家属性
     */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;
        if (player.m_9236_().f_46443_) return; // 仅服务端处理

        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_INVUL_REDUCTION.get());
        // A player without this attribute gets no modifier, and nothing is removed either.
        if (attr == null) return;

        // 移除旧实例或避免重复
        attr.m_22120_(UUID_BREAKING_STANCE);

        // 计算总等级
        int level = 0;
        // Levels from several crowns add up: crowns at level 2 and level 1 give 3, and 3 × 0.5 is
        // a bonus of 1.5.
        for (var stack : CuriosHelper.getEquippedCrowns(player)) {
            level += EnchantmentHelper.m_44843_(ModEnchantments.BREAKING_STANCE.get(), stack);
        }
        // A total of zero leaves the attribute without the modifier, because the removal above has
        // already run.
        if (level > 0) {
            attr.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                UUID_BREAKING_STANCE, "Breaking Stance bonus", level * 0.5, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        }
    }
}
