/*
 * Routes damage dealt by beams, thorns, blossom balls, scatter mines and magic ground through
 * spell school and lantern damage handling. It uses school data read from the damaging entity
 * itself rather than from the DamageSource.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulRangedDamage;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHits;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.CorruptedBeam",
        "com.Polarice3.Goety.common.entities.projectiles.BlossomThorn",
        "com.Polarice3.Goety.common.entities.projectiles.BlossomBall",
        "com.Polarice3.Goety.common.entities.projectiles.ScatterMine",
        "com.Polarice3.Goety.common.entities.util.MagicGround"
})
public abstract class SpellSchoolErasedSourceMixin {

    @WrapOperation(
            method = "*",
            require = 1,
            allow = 2,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"
            )
    )
    private boolean goeticLegacy$schoolHit(LivingEntity living, DamageSource source, float amount, Operation<Boolean> original) {
        // The layers nest outward: SpellSchoolHits.hurt receives the school data and a deferred
        // call into LanternSoulRangedDamage.hurt, which in turn wraps the original hurt. Real
        // damage is applied only if each layer runs its supplier, and the returned boolean comes
        // from the outermost layer.
        return SpellSchoolHits.hurt(living, source,
                SpellSchoolCarriers.data((Entity) (Object) this),
                () -> LanternSoulRangedDamage.hurt(living, source,
                        () -> original.call(living, source, amount)
                )
        );
    }
}
