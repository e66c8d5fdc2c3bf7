/*
 * Reports owner assignment on fifteen Goety spell entity, projectile and trap classes to
 * SpellCarrierCreation. The injection sits at the return of each class's setOwner(LivingEntity),
 * so ownerAssigned sees the entity only after the original setter has finished.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.renvivel.goeticlegacy.common.spell.damage.SpellCarrierCreation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.SpellEntity",
        "com.Polarice3.Goety.common.entities.projectiles.SpellTargetProjectile",
        "com.Polarice3.Goety.common.entities.projectiles.AbstractBeam",
        "com.Polarice3.Goety.common.entities.projectiles.GroundProjectile",
        "com.Polarice3.Goety.common.entities.projectiles.AbstractCyclone",
        "com.Polarice3.Goety.common.entities.projectiles.SpellLightningBolt",
        "com.Polarice3.Goety.common.entities.projectiles.ScatterMine",
        "com.Polarice3.Goety.common.entities.projectiles.Fangs",
        "com.Polarice3.Goety.common.entities.projectiles.ViciousPike",
        "com.Polarice3.Goety.common.entities.projectiles.ViciousTooth",
        "com.Polarice3.Goety.common.entities.util.AbstractTrap",
        "com.Polarice3.Goety.common.entities.util.UpdraftBlast",
        "com.Polarice3.Goety.common.entities.projectiles.TangleEntity",
        "com.Polarice3.Goety.common.entities.util.FireBlastTrap",
        "com.Polarice3.Goety.common.entities.util.EffectBlastTrap"})
public abstract class SpellSchoolOwnerMixin {
    // require and allow of 1 demand exactly one matching setOwner(LivingEntity) per target class,
    // and a class without it fails to apply. remap = false leaves the Goety method name unchanged.
    @Inject(method = "setOwner(Lnet/minecraft/world/entity/LivingEntity;)V",
            require = 1,
            allow = 1,
            remap = false,
            at = @At("RETURN"))
    private void goeticlegacy$schoolOwner(LivingEntity owner, CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a subtype of Entity at
        // compile time. At run time this is the target entity.
        SpellCarrierCreation.ownerAssigned((Entity) (Object) this, owner);
    }
}
