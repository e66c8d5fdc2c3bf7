/*
 * Blocks the client's attack and use-item input while GalesWakeCombat.controls accepts the
 * Minecraft instance's f_91074_ value. Each of the three injections runs at the head of its
 * target, tests the same condition and cancels the method, so none of the vanilla bodies run while
 * it holds.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class GalesWakeInputMixin {
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void galeswake$attack(CallbackInfoReturnable<Boolean> cir) {
        // Forcing false makes startAttack return at once, reporting that no attack took place.
        if (GalesWakeCombat.controls(((Minecraft) (Object) this).f_91074_)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void galeswake$hold(boolean held, CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        if (GalesWakeCombat.controls(mc.f_91074_)) {
            // Before cancelling, m_105276_ is called on f_91072_ when that field is set, so a hold
            // already in progress is ended rather than left running.
            if (mc.f_91072_ != null) mc.f_91072_.m_105276_();
            ci.cancel();
        }
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void galeswake$remote(CallbackInfo ci) {
        if (GalesWakeCombat.controls(((Minecraft) (Object) this).f_91074_)) ci.cancel();
    }
}
