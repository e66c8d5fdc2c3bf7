/*
 * Curios amulet that, while worn, adds a config-defined amount to the mod's
 * MAGIC_DAMAGE_MULTIPLIER attribute. It is a rare single-item stack that can be equipped by using
 * it. At the enchanting table it accepts only three of the mod's enchantments.
 */
package com.renvivel.goeticlegacy.common.item.curios;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEnchantments;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * 翡翠护身符Curios物品
 */
public class JadeAmuletItem extends Item implements ICurioItem {

    public JadeAmuletItem() {
        // The stack size is capped at 1, which keeps the count == 1 check below true for any
        // normal stack.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        // The count must be exactly one; a stack of any other size is rejected.
        return stack.m_41613_() == 1;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // 附魔台上仅可施加以下三种附魔
        return enchantment == ModEnchantments.WAND_POWER.get()
                || enchantment == ModEnchantments.BULWARK.get()
                || enchantment == ModEnchantments.BREAKING_STANCE.get();
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(
            SlotContext slotContext, UUID uuid, ItemStack stack) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // The uuid comes from Curios for the slot being equipped, so the modifier can be added and
        // removed per slot.
        builder.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                new AttributeModifier(uuid, "jade_amulet_bonus",
                        (Double)Config.JADE_AMULET.magicDamageMultiplier.get(),
                        AttributeModifier.Operation.ADDITION));
        return builder.build();
    }
}
