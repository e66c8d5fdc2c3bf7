/*
 * Applied to the base Event class, so it sees every setCanceled call. While TrueDamageEventContext
 * reports protection, requests to cancel are dropped for any event except LivingDropsEvent, and
 * requests to uncancel go through untouched.
 */
package com.renvivel.goeticlegacy.mixin.event;

import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Event.class, remap = false)
public abstract class LivingEventMixin {

    @Inject(method = "setCanceled", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$protectSetCanceled(boolean cancel, CallbackInfo ci) {
        if (!cancel) return;
        if (!TrueDamageEventContext.isProtected()) return;
        if ((Object) this instanceof LivingDropsEvent) return;
        ci.cancel();
    }
}
