/*
 * Makes isSunBurnTick return false, skipping its original body, for any mob that
 * NeroticLanternPassiveHandler reports as sunscreened; for all other mobs, the original check
 * runs.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public class SunscreenMixin {

    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$preventSunBurn(CallbackInfoReturnable<Boolean> cir) {
        // Mob extends LivingEntity, so this cast holds for every instance the mixin touches.
        LivingEntity self = (LivingEntity)(Object)this;
        if (NeroticLanternPassiveHandler.isSunscreen(self)) {
            cir.setReturnValue(false);
        }
    }
}
