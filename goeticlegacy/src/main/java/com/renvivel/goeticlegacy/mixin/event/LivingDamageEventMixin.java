/*
 * Shields a LivingDamageEvent that TrueDamageEventContext reports as protected: listeners can
 * neither cancel it nor lower its damage amount. Raising the amount and un-cancelling still go
 * through, and unprotected events behave as in Forge.
 */
package com.renvivel.goeticlegacy.mixin.event;

import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LivingDamageEvent.class, remap = false)
public abstract class LivingDamageEventMixin extends LivingEvent {
    @Shadow
    private float amount;

    protected LivingDamageEventMixin(LivingEntity entity) {
        super(entity);
    }

    /**
     * Only a request to cancel a protected event is dropped; setCanceled(false) always reaches the
     * superclass.
     */
    @Override
    public void setCanceled(boolean cancel) {
        if (cancel && TrueDamageEventContext.isProtected(this)) return;
        super.setCanceled(cancel);
    }

    @Inject(method = "setAmount", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$protectSetAmount(float newAmount, CallbackInfo ci) {
        if (!TrueDamageEventContext.isProtected((LivingDamageEvent) (Object) this)) return;
        // Compares with the current field value: with amount 10, a call with 6 is discarded while
        // 10 or 12 is applied.
        if (newAmount < amount) ci.cancel();
    }
}
