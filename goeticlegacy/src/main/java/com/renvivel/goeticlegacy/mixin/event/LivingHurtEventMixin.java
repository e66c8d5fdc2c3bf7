/*
 * Shields a LivingHurtEvent that TrueDamageEventContext reports as protected, so listeners cannot
 * cancel it or reduce its amount. Increases and un-cancelling are still accepted, and unprotected
 * events are left untouched.
 */
package com.renvivel.goeticlegacy.mixin.event;

import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingHurtEvent.class, remap = false)
public abstract class LivingHurtEventMixin extends LivingEvent {
    @Shadow
    private float amount;

    protected LivingHurtEventMixin(LivingEntity entity) {
        super(entity);
    }

    /**
     * Cancel requests on a protected event return silently; any other call is forwarded to the
     * superclass.
     */
    @Override
    public void setCanceled(boolean cancel) {
        if (cancel && TrueDamageEventContext.isProtected(this)) return;
        super.setCanceled(cancel);
    }

    @Inject(method = "setAmount", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$protectSetAmount(float newAmount, CallbackInfo ci) {
        if (!TrueDamageEventContext.isProtected((LivingHurtEvent) (Object) this)) return;
        // Only strictly smaller values are refused: with amount 8, setAmount(5) is ignored, while
        // setAmount(8) or setAmount(9) proceeds.
        if (newAmount < amount) ci.cancel();
    }
}
