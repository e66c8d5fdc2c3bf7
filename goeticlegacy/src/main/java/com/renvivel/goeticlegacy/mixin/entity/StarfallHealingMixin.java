/*
 * Cancels LivingEntity.setHealth before its body runs when a raise in health is requested and
 * StarfallPoolEntity.blocksHealing returns true.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPoolEntity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class StarfallHealingMixin {
    @Inject(method = "setHealth", at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$starfallHealing(float health, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only values above m_21223_ are blocked. Calls pass through while f_19797_ is 0, m_21223_
        // is 0 or lower, or m_9236_().f_46443_ is true. Example: 10 to 12 may be cancelled, while
        // 10 to 8 is applied.
        if (
            !self.m_9236_().f_46443_
            && self.f_19797_ > 0
            && self.m_21223_() > 0.0F
            && health > self.m_21223_()
            && StarfallPoolEntity.blocksHealing(self)
        ) {
            ci.cancel();
        }
    }
}
