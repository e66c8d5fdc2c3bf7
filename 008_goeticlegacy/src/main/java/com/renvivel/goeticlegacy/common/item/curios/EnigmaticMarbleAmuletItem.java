/*
 * Amulet that, while Enigmatic Legacy is loaded, keeps a MobEffects.f_19603_ effect at amplifier 1
 * on the wearing player, and its tooltip presents that effect as level 2. The tick does nothing
 * for non-player wearers or when the level's m_5776_ is true.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class EnigmaticMarbleAmuletItem extends EnigmaticLegacyAmuletItem {
	@Override
	protected Component getEffectTooltip() { return Component.m_237110_("tooltip.goeticlegacy.enigmatic_amulet.marble_effect", Component.m_237115_(MobEffects.f_19603_.m_19481_()).m_130940_(ChatFormatting.GOLD), Component.m_237115_("enchantment.level.2").m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.LIGHT_PURPLE); }
	@Override
	public void curioTick(SlotContext context, ItemStack stack) {
		if (!(context.entity() instanceof Player player) || player.m_9236_().m_5776_() || !EnigmaticLegacyHelper.isLoaded()) return;
		MobEffectInstance current = player.m_21124_(MobEffects.f_19603_);
		// Refresh only when missing, weaker, or about to run out at the same level.
		if (current == null || current.m_19564_() < 1 || current.m_19564_() == 1 && !current.m_267577_() && current.m_19557_() <= 20) {
			// A new 40-tick effect replaces one with 20 or fewer ticks left, so the effect is
			// renewed before it runs out. Effects for which m_267577_ is true are not replaced.
			player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, false, false, true));}
	}
}
