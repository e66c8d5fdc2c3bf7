/*
 * Takes over the player's attack and use-item input at the head of three Minecraft methods while
 * GalesWakeCombat reports control of f_91074_. startAttack returns false. continueAttack calls
 * m_105276_ on f_91072_ and is then cancelled. startUseItem is cancelled or left to vanilla,
 * depending on the state of GalesWakeUltimateClient and GalesWakeClient.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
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
        if (GalesWakeCombat.controls(((Minecraft) (Object) this).f_91074_)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void galeswake$hold(boolean held, CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        if (!GalesWakeCombat.controls(mc.f_91074_)) {
            return;
        }
        // f_91072_ can be null, so m_105276_ is called only when it is present; the vanilla method
        // is cancelled either way.
        if (mc.f_91072_ != null) {
            mc.f_91072_.m_105276_();
        }
        ci.cancel();
    }


    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void galeswake$remote(CallbackInfo ci) {
        Minecraft mc = (Minecraft) (Object) this;
        // Acts only while GalesWakeCombat.hasBlade is true. The checks run in priority order: an
        // ultimate lock cancels; a vanilla interaction target yields and lets vanilla continue;
        // remote control cancels.
        if (!GalesWakeCombat.hasBlade(mc.f_91074_)) return;

        if (GalesWakeUltimateClient.locksAttacks()) {
            ci.cancel();
        } else if (GalesWakeClient.targetsVanillaInteraction()) {
            GalesWakeClient.yieldToVanillaInteraction();
        } else if (GalesWakeCombat.controlsRemote(mc.f_91074_)) {
            ci.cancel();
        }
    }
}
