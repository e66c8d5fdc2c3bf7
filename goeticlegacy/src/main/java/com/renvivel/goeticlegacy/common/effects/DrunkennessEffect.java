/*
 * Registers a harmful mob effect with a fixed color and no behavior of its own.
 */
package com.renvivel.goeticlegacy.common.effects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class DrunkennessEffect extends MobEffect {
    public DrunkennessEffect() {
        super(MobEffectCategory.HARMFUL, 0xA061CA);
    }
}
