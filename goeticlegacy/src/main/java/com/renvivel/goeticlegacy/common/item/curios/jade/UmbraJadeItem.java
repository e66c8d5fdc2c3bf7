/*
 * Umbra jade curio. Its sync reads the player's curse amount, converts it through
 * JadeAttunement.umbraDamageFraction and writes the result as an ADDITION modifier on the servant
 * final damage multiplier attribute, under the Umbra UUID. Its clear writes zero to remove that
 * modifier. The tooltip shows the configured per-curse rate while shift is held, and shows the
 * live bonus when the client player wears this kind.
 */
package com.renvivel.goeticlegacy.common.item.curios.jade;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Jade attunement "Umbra".
 * <p>
 * Adds a bonus scaled by the player's curse amount (read through
 * {@link com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper}) to the player's
 * {@code SERVANT_FINAL_DAMAGE_MULTIPLIER} attribute.
 * </p>
 */
public class UmbraJadeItem extends AbstractJadeItem {

	public UmbraJadeItem() {
		super(new Item.Properties().m_41497_(Rarity.RARE));
	}

	@Override
	protected JadeAttunement.Kind kind() {
		return JadeAttunement.Kind.UMBRA;
	}

	@Override
	protected void sync(Player player) {
		// Curse is an integer, so the written fraction moves in steps of the configured percent:
		// curse 2 at 4 percent per curse writes 0.08, and zero curse removes the modifier.
		double fraction = JadeAttunement.umbraDamageFraction(JadeAttunement.getCurse(player));
		JadeAttunement.syncModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
				JadeAttunement.uuidFor(JadeAttunement.Kind.UMBRA), "umbra_jade_servant_damage", fraction,
				AttributeModifier.Operation.ADDITION);
	}

	@Override
	protected void clear(Player player) {
		// Uses the same UUID, name and operation as sync with a zero amount, so syncModifier
		// removes the modifier if it is present.
		JadeAttunement.syncModifier(player, ModAttributes.SERVANT_FINAL_DAMAGE_MULTIPLIER.get(),
				JadeAttunement.uuidFor(JadeAttunement.Kind.UMBRA), "umbra_jade_servant_damage", 0.0D,
				AttributeModifier.Operation.ADDITION);
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		Player player = getClientPlayerOrNull();
		voidLine(tooltip);
		if (hasShiftDown()) {
			tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.umbra.trait",
					gold(percent(Config.read(Config.ITEMS.jadeAttunement.curseDamagePercentPerCurse)))));
			voidLine(tooltip);
			tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.umbra.desc1"));
			tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.umbra.desc2"));
		} else {
			appendShiftHint(tooltip);
		}
		// Uses isEquipped, not isActive, so the live line still appears when a Confluent or Lumen
		// jade outranks Umbra. The fraction is multiplied by 100 before signing, so 0.08 is passed
		// on as 8.
		if (player != null && JadeAttunement.isEquipped(player, kind())) {
			voidLine(tooltip);
			tooltip.add(Component.m_237115_("tooltip.goeticlegacy.jade.current_title"));
			tooltip.add(Component.m_237110_("tooltip.goeticlegacy.jade.current_trait",
					gold(signed(100.0D * JadeAttunement.umbraDamageFraction(JadeAttunement.getCurse(player)),
							AbstractJadeItem::percent))));
		}
		voidLine(tooltip);
		appendExclusiveFooter(tooltip, player);
	}
}
