/*
 * Passes a MagmaBomb's state on to each child projectile it launches while exploding, by wrapping
 * the MobUtil.shootUp call in explode(HitResult).
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.projectiles.MagmaBomb;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MagmaBomb.class)
public abstract class SpellSchoolMagmaChildMixin {
    /**
     * remap = false on both the method and the target keeps the Goety names as written, and
     * exactly one shootUp call must match.
     */
    @WrapOperation(method = "explode(Lnet/minecraft/world/phys/HitResult;)V",
            require = 1,
            allow = 1,
            remap = false,
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lcom/Polarice3/Goety/utils/MobUtil;shootUp(Lnet/minecraft/world/entity/projectile/Projectile;Lnet/minecraft/world/entity/Entity;F)V"))
    private void goeticLegacy$schoolMagmaChild(Projectile child, Entity source, float velocity, Operation<Void> original) {
        // Runs before the original shootUp, so the child has inherited from the bomb before it is
        // launched.
        SpellSchoolCarriers.inherit((Entity) (Object) this, child);
        original.call(child, source, velocity);
    }
}
