/*
 * Decides whether an attacker's hits should bypass invulnerability reduction: only when the config
 * option allows it and a goety_revelation:reality_piercer enchantment sits on the main-hand or
 * off-hand stack.
 */
package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.Config;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public class InvulHelper {

    private static final ResourceLocation REALITY_PIERCER_ID =
            ResourceLocation.parse("goety_revelation:reality_piercer");

    /**
     * Returns true if the attacker has Reality Piercer on either hand AND the
     * config is set to skip invul reduction when present.
     */
    public static boolean shouldSkipInvulReduction(LivingEntity attacker) {
        if (attacker == null) return false;
        // The config check comes first, so with the option off the registry is never consulted.
        if (!Config.read(Config.COMBAT.invulReduction.skipWhenRealityPiercer)) return false;

        Enchantment rp = ForgeRegistries.ENCHANTMENTS.getValue(REALITY_PIERCER_ID);
        // If no enchantment is registered under that id, the answer is false.
        if (rp == null) return false;

        ItemStack main = attacker.m_21120_(InteractionHand.MAIN_HAND);
        // Main hand is checked first; a positive level on either hand returns true.
        if (EnchantmentHelper.m_44843_(rp, main) > 0) return true;

        ItemStack off = attacker.m_21120_(InteractionHand.OFF_HAND);
        return EnchantmentHelper.m_44843_(rp, off) > 0;
    }
}
