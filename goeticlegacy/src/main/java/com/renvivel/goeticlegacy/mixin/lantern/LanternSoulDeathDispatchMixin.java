/*
 * Brackets the LivingDeathEvent post inside ForgeHooks.onLivingDeath with
 * LanternSoulCaptureService. beginNativeDeath opens a cycle before listeners run. endNativeDeath
 * closes it afterwards and says whether the death went ahead. Every other event posted at that
 * call passes through untouched.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class LanternSoulDeathDispatchMixin {
    @WrapOperation(method = "onLivingDeath",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z"),
            require = 1, allow = 1)
    private static boolean goeticLegacy$observeNativeDeath(IEventBus bus, Event event,
                                                           Operation<Boolean> original) {
        if (event instanceof LivingDeathEvent death) {
            LanternSoulCaptureService.DeathCycle cycle =
                    LanternSoulCaptureService.beginNativeDeath(death);
            // accepted starts false and is closed in finally. If a listener throws, endNativeDeath
            // still runs for the cycle it began, with accepted false.
            boolean accepted = false;
            try {
                boolean canceled = original.call(bus, event);
                // post returns true when the event was canceled, so the death is accepted only
                // when it returns false.
                accepted = !canceled;
                return canceled;
            } finally {
                LanternSoulCaptureService.endNativeDeath(death, cycle, accepted);
            }
        }
        return original.call(bus, event);
    }
}
