/*
 * Curios ring that, while worn, adds a config-defined amount to the mod's MAGIC_INVUL_REDUCTION
 * attribute. It is a rare item limited to a stack of one, can be equipped straight from use, and
 * allows only the WAND_POWER, BULWARK and BREAKING_STANCE enchantments at the enchanting table.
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
 * 红宝石指环Curios物品
 */
public class RubyRingItem extends Item implements ICurioItem {

    public RubyRingItem() {
        // A maximum stack size of 1 means the single-count enchantability check below passes for
        // ordinary ring stacks.
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public int m_6473_() {
        return 15;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        // Stacks holding more or fewer than one item are rejected.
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
        // The modifier is tied to the uuid handed in by Curios, so unequipping that slot can
        // remove the same modifier again.
        builder.put(ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                new AttributeModifier(uuid, "ruby_ring_bonus",
                        (Double)Config.RUBY_RING.magicInvulReduction.get(),
                        AttributeModifier.Operation.ADDITION));
        return builder.build();
    }
}
