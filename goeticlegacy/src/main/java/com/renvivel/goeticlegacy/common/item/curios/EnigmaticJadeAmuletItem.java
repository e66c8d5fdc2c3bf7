/*
 * Jade amulet variant that shows no charm tooltip. While Enigmatic Legacy is loaded, it adds a
 * fixed 0.15 to the mod's MAGIC_DAMAGE_MULTIPLIER attribute.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;

public class EnigmaticJadeAmuletItem extends EnigmaticLegacyAmuletItem {

	@Override
	protected Component getEffectTooltip() {
		// Returning null makes the base tooltip omit the charm section entirely.
		return null;
	}

	@Override
	public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
		if (!EnigmaticLegacyHelper.isLoaded()) {
			// With Enigmatic Legacy absent, the amulet grants nothing.
			return ImmutableMultimap.of();
		}
		return ImmutableMultimap.<Attribute, AttributeModifier>builder()
				.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(), new AttributeModifier(uuid, "enigmatic_jade_amulet_magic_damage", 0.15, AttributeModifier.Operation.ADDITION))
				.build();
	}

}
