/*
 * While TrueDamageEventContext reports protection, any setAmount call on a LivingHurtEvent that
 * would lower the damage below its current amount is refused; raises and equal values still apply.
 */
package com.renvivel.goeticlegacy.mixin.event;

import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingHurtEvent.class, remap = false)
public abstract class LivingHurtEventMixin {

    @Shadow private float amount;

    @Inject(method = "setAmount", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$protectSetAmount(float newAmount, CallbackInfo ci) {
        if (!TrueDamageEventContext.isProtected()) return;
        // With amount 10, setAmount(4) is dropped and setAmount(12) goes through.
        if (newAmount < this.amount) ci.cancel();
    }
}
