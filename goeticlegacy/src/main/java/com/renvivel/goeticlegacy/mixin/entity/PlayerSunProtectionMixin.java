/*
 * Refuses weakness and hunger effects for any living entity that NeroticLanternPassiveHandler
 * reports as sunscreened; for those, addEffect returns false without running its body, and every
 * other effect is handled as usual.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.event.passive.NeroticLanternPassiveHandler;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class PlayerSunProtectionMixin {

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$blockSunDebuffs(MobEffectInstance effect, CallbackInfoReturnable<Boolean> cir) {
        // The effect's m_19576_ string is matched against the two exact keys, and anything else
        // passes straight through.
        String desc = effect.m_19576_();
        if (!"effect.minecraft.weakness".equals(desc)
                && !"effect.minecraft.hunger".equals(desc)) {
            return;
        }

        if (!NeroticLanternPassiveHandler.isSunscreen((LivingEntity)(Object)this)) return;

        cir.setReturnValue(false);
    }
}
