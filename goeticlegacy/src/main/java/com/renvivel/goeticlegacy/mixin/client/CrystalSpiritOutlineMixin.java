/*
 * Turns on the glowing outline for live EarthSpiritEntity instances within 48 blocks of the
 * camera, on top of the result shouldEntityAppearGlowing already computed. It only ever changes
 * the result to true, never to false.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class CrystalSpiritOutlineMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true)
    private void goeticlegacy$crystalSpiritLocator(Entity entity, CallbackInfoReturnable<Boolean> callback) {
        // Spirits that are not LIVE, or that fail the m_6084_, m_213877_ or m_20145_ checks, keep
        // the original result.
        if (!(entity instanceof EarthSpiritEntity spirit) || !spirit.m_6084_()
                || spirit.m_213877_() || spirit.m_20145_()
                || spirit.lifecycleState() != EarthSpiritLifecycle.State.LIVE) return;
        Minecraft client = (Minecraft) (Object) this;
        if (client.f_91073_ != spirit.m_9236_() || client.f_91074_ == null) return;
        double range = 48.0;
        // Squared distance is compared with 48 squared, 2304. A spirit 40 blocks away (1600)
        // glows, and one 50 blocks away (2500) does not.
        if (client.f_91063_.m_109153_().m_90583_().m_82557_(spirit.m_20182_()) <= range * range) {
            callback.setReturnValue(true);
        }
    }
}
