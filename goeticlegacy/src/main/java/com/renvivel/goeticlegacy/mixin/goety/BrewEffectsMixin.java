/*
 * Adds a BiomeTransmutationBrewEffect, with Items.f_42276_ as its ingredient, to every BrewEffects
 * instance at the end of its constructor.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.effects.brew.BrewEffects;
import com.renvivel.goeticlegacy.common.brew.BiomeTransmutationBrewEffect;

import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BrewEffects.class)
public class BrewEffectsMixin {
    /**
     * The cast to BrewEffectsAccessor works because that interface mixin is applied to the same
     * BrewEffects class.
     */
    @Inject(method = "<init>", at = @At("TAIL"), remap = false)
    private void goeticlegacy$registerBiomeTransmutation(CallbackInfo ci) {
        ((BrewEffectsAccessor) this).goeticlegacy$register(new BiomeTransmutationBrewEffect(), Items.f_42276_);
    }
}
