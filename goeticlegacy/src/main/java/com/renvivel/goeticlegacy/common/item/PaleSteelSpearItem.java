/*
 * Spear built on AbstractSpearItem with PaleSteelTier and one fixed SpearProfile. In the main hand
 * it replaces the inherited modifiers with its own set. That set adds 3.0 to Attributes.f_22281_,
 * -3.0 to f_22283_ and 1.5 to Forge entity reach. The set is built lazily on first request and
 * then shared by all instances through a static field.
 */
package com.renvivel.goeticlegacy.common.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.common.item.spear.AbstractSpearItem;
import com.renvivel.goeticlegacy.common.item.spear.SpearProfile;

import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeMod;

public class PaleSteelSpearItem extends AbstractSpearItem {
    /**
     * Fixed UUID, so the reach modifier carries the same identity each time it is applied.
     */
    private static final UUID ENTITY_REACH_UUID = UUID.fromString("3f2c8e64-7a1b-4d55-9c30-1b6de9a47f02");
    /**
     * One profile instance shared by all spears of this class and returned by spearProfile.
     */
    private static final SpearProfile PROFILE = new SpearProfile(
        10,
        SpearProfile.Condition.ofMinSpeed(60, 7.5f),
        SpearProfile.Condition.ofMinSpeed(130, 5.1f),
        SpearProfile.Condition.ofMinRelativeSpeed(200, 4.6f),
        0.38f,
        1.075f,
        0.125f,
        1.5f,
        4.5f,
        20
    );
    /**
     * Cache for the main-hand set. It stays null until handModifiers first runs.
     */
    private static Multimap<Attribute, AttributeModifier> handModifiers;

    public PaleSteelSpearItem() {
        this(new Properties().m_41497_(Rarity.UNCOMMON));
    }

    public PaleSteelSpearItem(Properties properties) {
        // The tier and the 0 and -3.0F values go to the superclass. The main-hand attributes
        // actually reported come from handModifiers.
        super(PaleSteelTier.INSTANCE, 0, -3.0F, properties);
    }

    @Override
    public SpearProfile spearProfile() {
        return PROFILE;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Only MAINHAND gets the custom set. Every other slot defers to the superclass.
        return slot == EquipmentSlot.MAINHAND ? handModifiers() : super.m_7167_(slot);
    }

    private static Multimap<Attribute, AttributeModifier> handModifiers() {
        // Built on the first call and reused afterwards. The immutable result can be handed to
        // every caller as is.
        if (handModifiers == null) {
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            // Attack entries reuse the item class's f_41374_ and f_41375_ UUIDs with additive
            // values of 3.0 and -3.0.
            builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 3.0D, AttributeModifier.Operation.ADDITION));
            builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", -3.0D, AttributeModifier.Operation.ADDITION));
            // ForgeMod.ENTITY_REACH must be registered before the first call, because get()
            // resolves it here.
            builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(ENTITY_REACH_UUID, "Spear reach", 1.5D, AttributeModifier.Operation.ADDITION));
            handModifiers = builder.build();
        }
        return handModifiers;
    }
}
