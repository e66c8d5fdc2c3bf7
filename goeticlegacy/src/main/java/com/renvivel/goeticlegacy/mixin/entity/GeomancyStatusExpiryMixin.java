/*
 * Calls GeomancyStatusService.finishNaturalExpiry for each LivingEntity after tickEffects has run
 * its own code.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusService;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class GeomancyStatusExpiryMixin {
    /**
     * TAIL puts the call just before the method's final return.
     */
    @Inject(method = "tickEffects", at = @At("TAIL"))
    private void geomancy$finishExpiry(CallbackInfo ci) {
        GeomancyStatusService.finishNaturalExpiry((LivingEntity) (Object) this);
    }
}
