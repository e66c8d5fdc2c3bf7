/*
 * Runs after Projectile.setOwner returns. For Goety spell carriers with a living owner, it records
 * a spell school through SpellCarrierCreation.ownerAssigned, taking the origin from the current
 * SpellExecutionScope.
 */
package com.renvivel.goeticlegacy.mixin.entity;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.common.entities.projectiles.IceSpike;
import com.Polarice3.Goety.common.entities.projectiles.LightProjectile;
import com.Polarice3.Goety.common.entities.projectiles.NecroBolt;
import com.Polarice3.Goety.common.entities.projectiles.RainArrow;
import com.Polarice3.Goety.common.entities.projectiles.SpellHurtingProjectile;
import com.Polarice3.Goety.common.entities.projectiles.SwordProjectile;
import com.renvivel.goeticlegacy.common.spell.damage.SpellCarrierCreation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutionScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolOrigin;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Snapshots the owner spell school onto Goety projectile carriers. */
@Mixin(Projectile.class)
public abstract class SpellSchoolProjectileMixin {
    /**
     * require and allow of 1 make mixin application fail unless exactly one return point of
     * setOwner is injected.
     */
    @Inject(method = "setOwner", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$schoolOwner(Entity owner, CallbackInfo ci) {
        // Held as Object so the instanceof checks against unrelated Goety types compile inside
        // this mixin class.
        Object self = this;
        // A null or non-living owner fails the pattern match and nothing is recorded; so does any
        // projectile outside the listed types.
        if (owner instanceof LivingEntity living && (self instanceof ISpellEntity
                || self instanceof SpellHurtingProjectile
                || self instanceof IceSpike
                || self instanceof LightProjectile
                || self instanceof SwordProjectile
                || self instanceof RainArrow)) {
            SpellSchoolOrigin origin = SpellExecutionScope.current();
            // NecroBolt carriers get necromancy added on top of whatever school the scope
            // supplied.
            if (self instanceof NecroBolt) origin = SpellSchoolResolver.added(origin, "necromancy");
            SpellCarrierCreation.ownerAssigned((Entity) self, living, origin);
        }
    }
}
