/*
 * Declares a neutral Goety brew effect that reports itself as instantaneous and unable to linger.
 * Its six-argument block hook forwards to the five-argument one, dropping the duration, so both
 * block-effect entry points share one body.
 */
package com.renvivel.goeticlegacy.common.brew;

import com.Polarice3.Goety.common.effects.brew.BrewEffect;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class BiomeTransmutationBrewEffect extends BrewEffect {

    /**
     * Public so other code can refer to the effect by the same id the constructor passes to
     * BrewEffect.
     */
    public static final String EFFECT_ID = "goeticlegacy:biome_transmutation";

    public BiomeTransmutationBrewEffect() {
        super(
                EFFECT_ID,
                0,
                0,
                MobEffectCategory.NEUTRAL,
                0x88cc88,
                true
        );
    }

    @Override
    public boolean isInstantenous() {
        return true; // instant application of effects (does not linger)
    }

    @Override
    public boolean canLinger() {
        return false; // cannot make into cloud
    }

    @Override
    public void applyBlockEffect(Level level, BlockPos blockPos, LivingEntity livingEntity, int amplifier, int dist) {
        if (level instanceof ServerLevel serverLevel) {
            return;
        }
    }

    @Override
    public void applyBlockEffect(Level level, BlockPos blockPos, LivingEntity livingEntity, int duration, int amplifier, int dist) {
        this.applyBlockEffect(level, blockPos, livingEntity, amplifier, dist);
    }
}
