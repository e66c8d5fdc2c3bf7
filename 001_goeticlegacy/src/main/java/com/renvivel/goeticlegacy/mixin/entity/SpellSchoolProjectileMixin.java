/*
 * Reports the owner of a spell projectile to SpellCarrierCreation each time Projectile.setOwner is
 * given a living owner. The check runs after the original setOwner body. This means ownerAssigned
 * is called with the projectile after its own owner logic has finished.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.common.entities.projectiles.IceSpike;
import com.Polarice3.Goety.common.entities.projectiles.LightProjectile;
import com.Polarice3.Goety.common.entities.projectiles.RainArrow;
import com.Polarice3.Goety.common.entities.projectiles.SwordProjectile;
import com.renvivel.goeticlegacy.common.spell.damage.SpellCarrierCreation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class SpellSchoolProjectileMixin {
    /**
     * Runs at RETURN, after the original body. The settings require = 1 and allow = 1 make Mixin
     * fail unless exactly one injection point matches.
     */
    @Inject(method = "setOwner", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$schoolOwner(Entity owner, CallbackInfo ci) {
        // Casting through Object lets the instanceof checks test the real projectile class rather
        // than the mixin type.
        Object self = this;
        // A null owner or a non-living owner fails the first test, so nothing is reported.
        // ISpellEntity covers spell entities in general, and the four Goety classes are named one
        // by one.
        if (owner instanceof LivingEntity living
            && (self instanceof ISpellEntity
                || self instanceof IceSpike
                || self instanceof LightProjectile
                || self instanceof SwordProjectile
                || self instanceof RainArrow)) {
            SpellCarrierCreation.ownerAssigned((Entity) self, living);
        }
    }
}
