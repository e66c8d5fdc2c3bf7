/*
 * Keeps one additive modifier on the servant damage reduction fixed attribute in step with the
 * total Bulwark level on equipped robes. It checks this on each server tick of a player. The
 * modifier is removed when the level is zero. Otherwise the existing modifier is looked up by
 * BULWARK_UUID and replaced only when its value differs from the expected one, so an unchanged
 * level leaves the attribute untouched.
 */
package com.renvivel.goeticlegacy.event.enchantment;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;
import com.renvivel.goeticlegacy.utils.CuriosHelper;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 堡垒附魔事件处理器
 * 每个衣饰等级提供： servantDamageReductionFix += 0.01
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BulwarkEnchantment {
    /** 堡垒属性修饰符的 UUID */
    public static final UUID BULWARK_UUID = UUID.fromString("b75e5025-bb44-4b91-9101-8e2a96a500d7");

    /**
     * 每 tick 更新玩家属性
     */
    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (player.m_9236_().f_46443_) return; // 仅服务端处理

        // 获取属性实例
        AttributeInstance attr = player.m_21051_(ModAttributes.SERVANT_DAMAGE_REDUCTION_FIX.get());
        // A player lacking this attribute is skipped before the robes are scanned.
        if (attr == null) return;

        // 遍历佩戴饰物，基于 CuriosHelper 获取衣饰
        int level = 0;
        // Levels from all robes are summed; robes at level 3 and level 2 give 5.
        for (ItemStack robe : CuriosHelper.getEquippedRobes(player)) {
            level += EnchantmentHelper.m_44843_(ModEnchantments.BULWARK.get(), robe);
        }

        if (level == 0) {
            // 无附魔，直接移除相同 UUID 的修饰符（避免残留）
            attr.m_22120_(BULWARK_UUID);
        } else {
            // 有附魔，检查当前修饰符数值是否已等于期望值，若不等则更新
            AttributeModifier existing = attr.m_22111_(BULWARK_UUID);
            // With level 5 the expected value is 0.05. If the level drops to 4, the stored 0.05 no
            // longer equals 0.04, so the modifier is swapped.
            double expectedValue = 0.01 * level;
            // A missing modifier and a stale value take the same path: remove by UUID, which does
            // nothing when absent, then add the new one.
            if (existing == null || existing.m_22218_() != expectedValue) {
                // 移除旧的（如果存在）
                attr.m_22120_(BULWARK_UUID);
                // 添加新的
                AttributeModifier mod = new AttributeModifier(
                    BULWARK_UUID, "Bulwark damage reduction", expectedValue,
                    AttributeModifier.Operation.ADDITION);
                attr.m_22125_(mod);
            }
        }
    }
}
