/*
 * Marble amulet variant whose charm tooltip highlights the numbers 4 and 6 in gold. It hands its
 * behaviour to EnigmaticMarbleAmuletFlightHandler. On each curio tick the handler's tick runs for
 * a wearing player, and revoke runs when the amulet is unequipped.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.renvivel.goeticlegacy.event.common.enigmaticlegacy.EnigmaticMarbleAmuletFlightHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class EnigmaticMarbleAmuletItem extends EnigmaticLegacyAmuletItem {

	@Override
	protected Component getEffectTooltip() {
		return Component.m_237110_(
				"tooltip.goeticlegacy.enigmatic_amulet.marble_effect",
				Component.m_237113_("4").m_130940_(ChatFormatting.GOLD),
				Component.m_237113_("6").m_130940_(ChatFormatting.GOLD)
		).m_130940_(ChatFormatting.LIGHT_PURPLE);
	}

	@Override
	public void curioTick(SlotContext context, ItemStack stack) {
		// Non-player wearers are skipped, so the flight handler only ever receives players.
		if (context.entity() instanceof Player player) {
			EnigmaticMarbleAmuletFlightHandler.tick(player);
		}
	}

	@Override
	public void onUnequip(SlotContext context, ItemStack newStack, ItemStack stack) {
		if (context.entity() instanceof Player player) {
			EnigmaticMarbleAmuletFlightHandler.revoke(player);
		}
	}
}
