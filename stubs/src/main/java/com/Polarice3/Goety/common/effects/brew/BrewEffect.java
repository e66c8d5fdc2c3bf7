// Stand-in for the Goety mod's com.Polarice3.Goety.common.effects.brew.BrewEffect (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.effects.brew;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An effect a brew has on the blocks around where it lands or is drunk. */
public class BrewEffect {
    private final String effectID;
    private final int soulCost;
    private final int capacityExtra;
    private final MobEffectCategory category;
    private final int color;
    private final boolean instant;

    public BrewEffect(String effectID, int soulCost, int capacityExtra, MobEffectCategory category, int color, boolean instant) {
        this.effectID = effectID;
        this.soulCost = soulCost;
        this.capacityExtra = capacityExtra;
        this.category = category;
        this.color = color;
        this.instant = instant;
    }

    public String getEffectID() {
        return this.effectID;
    }

    public int getSoulCost() {
        return this.soulCost;
    }

    public int getCapacityExtra() {
        return this.capacityExtra;
    }

    public MobEffectCategory getCategory() {
        return this.category;
    }

    public int getColor() {
        return this.color;
    }

    public boolean isInstantenous() {
        return this.instant;
    }

    public boolean canLinger() {
        return !this.instant;
    }

    public void applyBlockEffect(Level level, BlockPos pos, LivingEntity source, int amplifier, int area) {
    }

    public void applyBlockEffect(Level level, BlockPos pos, LivingEntity source, int duration, int amplifier, int area) {
        this.applyBlockEffect(level, pos, source, amplifier, area);
    }

    /** Drinking applies the block effect where the drinker stands. */
    public void drinkBlockEffect(LivingEntity source, LivingEntity indirect, LivingEntity target, int amplifier, int area) {
        this.applyBlockEffect(target.m_9236_(), target.m_20183_(), source, amplifier, area);
    }
}
