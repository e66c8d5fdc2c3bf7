/*
 * Defines a netherite-tier sword of epic rarity that, when held in the main hand, adds 1.5 to
 * ForgeMod.ENTITY_REACH on top of the sword's own modifiers.
 */
package com.renvivel.goeticlegacy.common.item.wind;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.common.ForgeMod;

public class GalesWakeItem
extends SwordItem {
    public GalesWakeItem() {
        super(Tiers.NETHERITE, 3, -2.3f, new Item.Properties().m_41497_(Rarity.EPIC));
    }

    /**
     * A fixed UUID gives the reach modifier the same identity each time m_7167_ builds it.
     */
    private static final UUID REACH_ID = UUID.fromString("dcf5a351-4a1d-4891-a47a-d94bbace762e");

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> base = super.m_7167_(slot);
        if (slot != EquipmentSlot.MAINHAND) {
            return base;
        }
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        // The inherited modifiers are copied first and the reach bonus is added to them; any other
        // slot gets the parent's map unchanged.
        b.putAll(base);
        b.put(ForgeMod.ENTITY_REACH.get(),
                new AttributeModifier(
                        REACH_ID,
                        "Gale's Wake entity reach",
                        1.5,
                        AttributeModifier.Operation.ADDITION
                )
        );
        return b.build();
    }
}
