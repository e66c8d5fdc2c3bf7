/*
 * Decides whether an attacker's hits skip invulnerability damage reduction. That needs a non-null
 * attacker and the config flag on. The goety_revelation:reality_piercer enchantment must also be
 * registered, and EnchantmentHelper.m_44843_ must report above zero for the main- or off-hand
 * stack.
 */
package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.Config;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 无敌状态检测辅助类
 * 用于检测攻击者是否拥有"现实粉碎"附魔，
 * 有该附魔的攻击者应跳过无敌状态伤害减免计算。
 * 
 * 依赖：Goety Revelation
 */
public class InvulHelper {

    private static final ResourceLocation REALITY_PIERCER_ID = ResourceLocation.parse("goety_revelation:reality_piercer");

    /**
     * 检查攻击者是否持有"现实粉碎"附魔
     * 只要有一只手持有带此附魔的武器即返回 true（需在配置中启用）
     * 
     * @param attacker 攻击者（可能为 null）
     * @return true 如果应跳过无敌减免
     */
    public static boolean shouldSkipInvulReduction(LivingEntity attacker) {
        if (attacker == null)
            return false;
        if (!Config.INVUL_REDUCTION.skipWhenRealityPiercer.get())
            return false;

        // Looked up on every call; when the lookup gives null the method returns false rather than
        // testing the hands.
        Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(REALITY_PIERCER_ID);
        if (enchantment == null)
            return false;

        ItemStack mainHand = attacker.m_21120_(InteractionHand.MAIN_HAND);
        if (EnchantmentHelper.m_44843_(enchantment, mainHand) > 0)
            return true;

        // The off hand is only examined when the main hand did not qualify.
        ItemStack offHand = attacker.m_21120_(InteractionHand.OFF_HAND);
        return EnchantmentHelper.m_44843_(enchantment, offHand) > 0;
    }
}
