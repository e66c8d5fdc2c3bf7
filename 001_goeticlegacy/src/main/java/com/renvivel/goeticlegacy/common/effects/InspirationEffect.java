/*
 * Defines a beneficial mob effect that adds three MULTIPLY_TOTAL attribute modifiers under fixed
 * UUIDs, and notifies GodfatherInspirationService from both attribute callbacks when the holder is
 * an illager servant. A static helper gives a separate damage factor that likewise depends only on
 * whether the amplifier is above zero.
 */
package com.renvivel.goeticlegacy.common.effects;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.common.item.book.GodfatherInspirationService;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class InspirationEffect extends MobEffect {
    public static final UUID DAMAGE = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d1");
    public static final UUID MOVEMENT = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d2");
    public static final UUID ATTACK_SPEED = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d3");

    public InspirationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC18C45);
        m_19472_(Attributes.f_22281_, DAMAGE.toString(), 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
        m_19472_(Attributes.f_22279_, MOVEMENT.toString(), 0.4, AttributeModifier.Operation.MULTIPLY_TOTAL);
        m_19472_(Attributes.f_22283_, ATTACK_SPEED.toString(), 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Amplifier 0 gives 0.2, which with MULTIPLY_TOTAL scales the attribute by 1.2, and any
        // higher amplifier gives 0.25, scaling it by 1.25. MOVEMENT and ATTACK_SPEED stay at 0.4
        // and 0.1 at every amplifier, and other ids fall through to super.
        if (modifier.m_22209_().equals(DAMAGE)) return amplifier > 0 ? 0.25 : 0.2;
        if (modifier.m_22209_().equals(MOVEMENT)) return 0.4;
        if (modifier.m_22209_().equals(ATTACK_SPEED)) return 0.1;
        return super.m_7048_(amplifier, modifier);
    }

    public static float damageMultiplier(int amplifier) {
        // Gives 0.9 for amplifier 0 or below and 0.8 for any higher amplifier.
        return amplifier > 0 ? 0.8F : 0.9F;
    }

    @Override
    public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        // Super runs first in both callbacks, and only an AbstractIllagerServant holder triggers
        // the service notification afterwards.
        super.m_6385_(entity, attributes, amplifier);
        if (entity instanceof AbstractIllagerServant servant) GodfatherInspirationService.externalChanged(servant);
    }

    @Override
    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);
        if (entity instanceof AbstractIllagerServant servant) GodfatherInspirationService.externalChanged(servant);
    }
}
