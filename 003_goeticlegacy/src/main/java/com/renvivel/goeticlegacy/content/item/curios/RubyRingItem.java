/*
 * Defines a Curios ring that, while equipped, adds a flat 5 to the mod's MAGIC_INVUL_REDUCTION
 * attribute. Curios reads the bonus from getAttributeModifiers, and canEquipFromUse puts no limit
 * on when the ring can be equipped.
 */
package com.renvivel.goeticlegacy.content.item.curios;

import com.google.common.collect.ImmutableMultimap;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class RubyRingItem extends Item implements ICurioItem {
    private static final UUID RING_UUID = UUID.fromString("0330fd5e-aa22-4ac5-b473-dc29954b46e7");
    private static final UUID MAGIC_INVUL_REDACTION_UUID = UUID.fromString("3fd64bb6-e785-400b-bf65-e4c618f5172c");

    public RubyRingItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.RARE));
    }

    /**
     * Returns true without looking at the slot or stack, so equipping by use is never refused.
     */
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    @Override
    public ImmutableMultimap<Attribute, AttributeModifier> getAttributeModifiers(SlotContext slotContext, UUID uuid, ItemStack stack) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(ModAttributes.MAGIC_INVUL_REDUCTION.get(),
                new AttributeModifier(MAGIC_INVUL_REDACTION_UUID, "ruby_ring_bonus", 5, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }
}
