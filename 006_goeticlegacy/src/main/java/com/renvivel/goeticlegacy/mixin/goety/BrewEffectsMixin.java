/*
 * Appends one brew effect to every BrewEffects instance: a new BiomeTransmutationBrewEffect paired
 * with Items.f_42276_.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.effects.brew.BrewEffects;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;

import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the biome transmutation stage as a Goety brew effect.
 */
@Mixin(BrewEffects.class)
public class BrewEffectsMixin {

    /**
     * Injecting at TAIL runs after the constructor's own body, and the register call goes through
     * BrewEffectsAccessor on that same instance.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void goeticlegacy$registerBiomeTransmutation(CallbackInfo ci) {
        ((BrewEffectsAccessor) this).goeticlegacy$register(new BiomeTransmutationBrewEffect(), Items.f_42276_);
    }
}
