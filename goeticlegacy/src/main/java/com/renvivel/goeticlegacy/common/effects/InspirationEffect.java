/*
 * Beneficial mob effect that adds three MULTIPLY_TOTAL modifiers, to attack damage, movement speed
 * and attack speed. The amount of each modifier is read from the book config when it is applied.
 * Its damage-taken multiplier is offered to callers through damageMultiplier. Whenever the effect
 * adds or removes its modifiers on an AbstractIllagerServant, GodfatherInspirationService is told
 * afterwards.
 */
package com.renvivel.goeticlegacy.common.effects;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.item.book.GodfatherInspirationService;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class InspirationEffect extends MobEffect {
	/**
	 * m_7048_ tells the modifiers apart by these UUIDs, so each must stay distinct and match the
	 * string registered in the constructor.
	 */
	public static final UUID DAMAGE = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d1");
	public static final UUID MOVEMENT = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d2");
	public static final UUID ATTACK_SPEED = UUID.fromString("7ce0383f-925d-43d2-ae24-7c190bec91d3");

	public InspirationEffect() {
		super(MobEffectCategory.BENEFICIAL, 0xc18c45);
		// Each modifier is registered under its UUID string so m_7048_ can recognise it and
		// replace the amount with a config value.
		m_19472_(Attributes.f_22281_, DAMAGE.toString(), 0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL);
		m_19472_(Attributes.f_22279_, MOVEMENT.toString(), 0.4D, AttributeModifier.Operation.MULTIPLY_TOTAL);
		m_19472_(Attributes.f_22283_, ATTACK_SPEED.toString(), 0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL);
	}

	/**
	 * Amplifier 0 gives inspirationDamageI and any higher amplifier gives inspirationDamageII.
	 * Movement and attack speed ignore the amplifier. The config value is returned as it is, so
	 * the amplifier does not scale these three. Any other modifier falls back to super.
	 */
	@Override
	public double m_7048_(int amplifier, AttributeModifier modifier) {
		return modifier.m_22209_().equals(DAMAGE) ? amplifier > 0
				? Config.read(Config.BOOKS.inspirationDamageII).doubleValue()
				: Config.read(Config.BOOKS.inspirationDamageI).doubleValue()
				: modifier.m_22209_().equals(MOVEMENT) ? Config.read(Config.BOOKS.inspirationMovement).doubleValue()
				: modifier.m_22209_().equals(ATTACK_SPEED)
				? Config.read(Config.BOOKS.inspirationAttackSpeed).doubleValue()
				: super.m_7048_(amplifier, modifier);
	}

	/**
	 * Uses the same tier split as the damage modifier: amplifier 0 reads inspirationTakenI, and
	 * amplifier 2 reads inspirationTakenII.
	 */
	public static float damageMultiplier(int amplifier) {
		return amplifier > 0 ? Config.read(Config.BOOKS.inspirationTakenII).floatValue()
				: Config.read(Config.BOOKS.inspirationTakenI).floatValue();
	}

	/**
	 * Runs after super has changed the modifiers, so the service sees the servant's updated
	 * attributes. m_6386_ below follows the same order.
	 */
	@Override
	public void m_6385_(LivingEntity entity, AttributeMap attributes, int amplifier) {
		super.m_6385_(entity, attributes, amplifier);
		if (entity instanceof AbstractIllagerServant servant) {
			GodfatherInspirationService.externalChanged(servant);
		}
	}

	@Override
	public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
		super.m_6386_(entity, attributes, amplifier);
		if (entity instanceof AbstractIllagerServant servant) {
			GodfatherInspirationService.externalChanged(servant);
		}
	}
}
