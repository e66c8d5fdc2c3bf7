/*
 * Applies the attacking projectile's own school data to hits from SwordProjectile and Pyroclast.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHits;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.SwordProjectile",
        "com.Polarice3.Goety.common.entities.projectiles.Pyroclast"})
public abstract class SpellSchoolSwordSourceMixin {
    // method = "*" searches every method of the target, but require and allow of 1 accept only a
    // single matching Entity.hurt call across them.
    @WrapOperation(method = "*", require = 1, allow = 1, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean goeticLegacy$schoolHit(Entity target, DamageSource source, float damage, Operation<Boolean> original) {
        // The data is fetched from this projectile at hit time, not captured when the handler is
        // set up.
        return SpellSchoolHits.hurt(target, source, SpellSchoolCarriers.data((Entity) (Object) this), () -> original.call(target, source, damage));
    }
}
