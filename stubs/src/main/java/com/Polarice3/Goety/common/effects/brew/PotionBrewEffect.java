// Stand-in for the Goety mod's com.Polarice3.Goety.common.effects.brew.PotionBrewEffect (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.effects.brew;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** A brew effect that is an ordinary mob effect. */
public class PotionBrewEffect extends BrewEffect {
    public final MobEffect mobEffect;

    public PotionBrewEffect(MobEffect mobEffect, int soulCost, int capacityExtra, MobEffectCategory category, int color) {
        super(mobEffect.m_19481_(), soulCost, capacityExtra, category, color, mobEffect.m_8093_());
        this.mobEffect = mobEffect;
    }
}
