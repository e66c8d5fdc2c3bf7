/*
 * Harmful mob effect with no tick action: m_6584_ returns false for every duration and amplifier,
 * so it is never applied each tick.
 */
package com.renvivel.goeticlegacy.common.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class VoidMarkEffect extends MobEffect {
	public VoidMarkEffect() {
		super(MobEffectCategory.HARMFUL, 0xf2f2f2);
	}

	@Override
	public boolean m_6584_(int duration, int amplifier) {
		return false;
	}
}
