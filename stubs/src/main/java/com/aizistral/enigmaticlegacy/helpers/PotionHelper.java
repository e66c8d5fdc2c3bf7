// Stand-in for com.aizistral.enigmaticlegacy.helpers.PotionHelper (host/library type; only what the mod uses).
package com.aizistral.enigmaticlegacy.helpers;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;

/** Potion colour and effects of a stack, read as for vanilla potions. */
public class PotionHelper {
    public static int getColor(ItemStack stack) {
        return PotionUtils.m_43575_(stack);
    }

    public static List<MobEffectInstance> getEffects(ItemStack stack) {
        return PotionUtils.m_43547_(stack);
    }
}
