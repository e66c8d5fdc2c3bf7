/*
 * Curio item that gives its wearer a flat addition to the mod's magic damage multiplier attribute,
 * with the amount read from config each time Curios asks for modifiers. It can be enchanted only
 * when the stack holds exactly one item, and then only with three mod enchantments. Using the item
 * equips it directly.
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

public class JadeAmuletItem extends Item implements ICurioItem {
    public JadeAmuletItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE)
        );
    }

    @Override
    public int m_6473_() { return 15; }

    @Override
    public boolean m_8120_(ItemStack stack) { return stack.m_41613_() == 1; }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) {
        // Any enchantment other than these three is refused at the enchanting table.
        return enchantment == ModEnchantments.WAND_POWER.get()
                || enchantment == ModEnchantments.BULWARK.get()
                || enchantment == ModEnchantments.BREAKING_STANCE.get();
    }

    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get(),
                new AttributeModifier(uuid, "jade_amulet_bonus", Config.read(Config.ITEMS.jadeAmulet.magicDamageMultiplier), AttributeModifier.Operation.ADDITION));
        return builder.build();
    }
}
