/*
 * Routes each LivingEntity.hurt call made by the AcidPool, MagicFire and Hellfire entities through
 * LanternSoulRangedDamage. That method receives the target, the source and a supplier that
 * performs the original hurt. Whether and when the damage is applied, and what is returned, is
 * decided by LanternSoulRangedDamage.hurt.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulRangedDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.AcidPool",
        "com.Polarice3.Goety.common.entities.projectiles.MagicFire",
        "com.Polarice3.Goety.common.entities.projectiles.Hellfire"
})
public abstract class LanternSoulRemoteAreaMixin {

    // Any method is matched, but at least one and at most two hurt calls may be wrapped, or
    // application fails.
    @WrapOperation(
            method = "*",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            ),
            require = 1,
            allow = 2
    )
    private boolean goeticlegacy$areaHit(LivingEntity target,
                                         DamageSource source,
                                         float amount,
                                         Operation<Boolean> original) {
        return LanternSoulRangedDamage.hurt(target, source, () -> original.call(target, source, amount));
    }
}
