/*
 * Registers a neutral mob effect in InspirationEffect's color, with no behavior of its own.
 */
package com.renvivel.goeticlegacy.common.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class InspirationAuraEffect extends MobEffect {
    public InspirationAuraEffect() {
        super(MobEffectCategory.NEUTRAL, 0xC18C45);
    }

}
