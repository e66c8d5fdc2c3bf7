/*
 * Base class for the focus items below: each subclass passes one spell instance to the
 * constructor, and the tooltip override lets the superclass build its rows before the cost rows it
 * added are replaced.
 */
package com.renvivel.goeticlegacy.common.item;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.common.items.magic.MagicFocus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Rewrites the soul cost rows added by the superclass tooltip so they show the
 * spell's default soul cost, keeping each row's style.
 */
public class ConfiguredFocus extends MagicFocus {
	protected ConfiguredFocus(ISpell spell) {
		super(spell);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		// Recording the size before the superclass call limits the rewrite to rows it appends, so
		// rows added earlier by other code are left alone.
		int first = tooltip.size();
		super.m_7373_(stack, level, tooltip, flag);
		refreshCostRows(tooltip, first, spell);
	}

	/**
	 * Scans from first to the end, matching rows by translation key rather than by text, so a row
	 * is found whatever cost it currently shows.
	 */
	private static void refreshCostRows(List<Component> tooltip, int first, ISpell spell) {
		for (int i = first; i < tooltip.size(); i++) {
			Component line = tooltip.get(i);
			// The replacement reuses the same key with the default soul cost as its only argument,
			// and copies the old row's style so colour and formatting stay unchanged.
			if (line.m_214077_() instanceof TranslatableContents text
					&& text.m_237508_().equals("info.goety.focus.cost"))
				tooltip.set(i, Component.m_237110_(text.m_237508_(),
								Component.m_237113_(Integer.toString(spell.defaultSoulCost())))
						.m_130948_(line.m_7383_()));
		}
	}
}
