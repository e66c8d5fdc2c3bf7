/*
 * Spear item with epic rarity built on the Nihil tool tier. It supplies a fixed spear profile and
 * its own jab and hit sounds, and it extends the main-hand attribute modifiers with entity reach.
 * The main-hand map is built once on first request and cached in a field, so every later main-hand
 * call returns that same immutable map.
 */
package com.renvivel.goeticlegacy.common.item.spear;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.renvivel.goeticlegacy.common.item.nihiltools.NihilToolTier;
import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.UUID;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeMod;

public final class NihilSpearItem extends AbstractSpearItem
{
    /**
     * A constant UUID gives the reach modifier the same identity every time it is built.
     */
    private static final UUID REACH_UUID = UUID.fromString("3f2c8e64-7a1b-4d55-9c30-1b6de9a47f02");

    /**
     * One profile instance is shared by every NihilSpearItem, and spearProfile returns it on each
     * call; the values are read by SpearProfile.
     */
    private static final SpearProfile PROFILE = new SpearProfile(
        10,
        SpearProfile.Condition.ofMinSpeed(60, 7.5F),
        SpearProfile.Condition.ofMinSpeed(130, 5.1F),
        SpearProfile.Condition.ofMinRelativeSpeed(200, 4.6F),
        0.38F, 1.075F, 0.125F, 1.5F, 4.5F, 13);

    /**
     * Null until the first main-hand query, then holds the combined immutable map that is reused
     * for every later main-hand call.
     */
    private Multimap<Attribute, AttributeModifier> handModifiers;

    public NihilSpearItem()
    {
        super(
            NihilToolTier.INSTANCE,
            3,
            -2.4F,
            new Item.Properties().m_41497_(Rarity.EPIC));
    }

    @Override
    public SpearProfile spearProfile()
    {
        return PROFILE;
    }

    @Override
    public SoundEvent jabSound()
    {
        return ModSounds.NIHIL_SPEAR_ATTACK.get();
    }

    @Override
    public SoundEvent hitSound()
    {
        return ModSounds.NIHIL_SPEAR_HIT.get();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot)
    {
        // In the main hand the spear adds +1.5 entity reach on top of its base modifiers.
        if (slot != EquipmentSlot.MAINHAND)
        {
            // Any slot other than the main hand gets the parent's modifiers unchanged, with no
            // reach.
            return super.getDefaultAttributeModifiers(slot);
        }

        // The parent's main-hand modifiers are copied only on this first build, so later changes
        // to them would not show up in the cached map.
        if (handModifiers == null)
        {
            handModifiers = ImmutableMultimap.<Attribute, AttributeModifier>builder()
                .putAll(super.getDefaultAttributeModifiers(slot))
                .put(
                    ForgeMod.ENTITY_REACH.get(),
                    new AttributeModifier(
                        REACH_UUID,
                        "Spear reach",
                        1.5D,
                        AttributeModifier.Operation.ADDITION))
                .build();
        }
        return handModifiers;
    }
}
