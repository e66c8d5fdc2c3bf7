/*
 * Wraps each Level.addFreshEntity call made by the listed projectiles and hazard entities. Every
 * entity they spawn first inherits the parent's spell school data and then passes through
 * LanternSoulApostleHellfire.prepareChild. One shared wrapper serves every target class, and the
 * wildcard method selector catches the spawn call wherever it appears in the class.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.BioMine",
        "com.Polarice3.Goety.common.entities.projectiles.BlossomBall",
        "com.Polarice3.Goety.common.entities.projectiles.Cyclone",
        "com.Polarice3.Goety.common.entities.projectiles.FireTornado",
        "com.Polarice3.Goety.common.entities.projectiles.HellBlast",
        "com.Polarice3.Goety.common.entities.projectiles.HellBolt",
        "com.Polarice3.Goety.common.entities.projectiles.HellChant",
        "com.Polarice3.Goety.common.entities.projectiles.IllBomb",
        "com.Polarice3.Goety.common.entities.projectiles.MagicBolt",
        "com.Polarice3.Goety.common.entities.projectiles.MagmaBomb",
        "com.Polarice3.Goety.common.entities.projectiles.ModDragonFireball",
        "com.Polarice3.Goety.common.entities.projectiles.SnapFungus",
        "com.Polarice3.Goety.common.entities.projectiles.SnarelingShot",
        "com.Polarice3.Goety.common.entities.projectiles.ThrownBrew",
        "com.Polarice3.Goety.common.entities.projectiles.ViciousTooth",
        "com.Polarice3.Goety.common.entities.projectiles.VoidShockBomb",
        "com.Polarice3.Goety.common.entities.projectiles.WebShot",
        "com.Polarice3.Goety.common.entities.util.ArrowRainTrap",
        "com.Polarice3.Goety.common.entities.util.BrewGas",
        "com.Polarice3.Goety.common.entities.util.FireRainTrap",
        "com.Polarice3.Goety.common.entities.util.FireTornadoTrap",
        "com.Polarice3.Goety.common.entities.util.LightningTrap",
        "com.Polarice3.Goety.common.entities.util.VoidLightningTrap",
        "com.Polarice3.Goety.common.entities.util.VoidRift"
})
public abstract class SpellSchoolChildrenMixin {

    // require = 1 and allow = 3 bound how many addFreshEntity calls the wildcard may match, so
    // loading fails with none or with more than three.
    @WrapOperation(
            method = "*",
            require = 1,
            allow = 3,
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
            )
    )
    private boolean goeticLegacy$schoolChild(Level level, Entity spawned, Operation<Boolean> original) {
        // Inheritance happens before the veto check, so the spawned entity carries school data
        // even if it is then never added.
        SpellSchoolCarriers.inherit((Entity) (Object) this, spawned);
        // A false from prepareChild cancels the spawn: the original call is skipped and the caller
        // sees false, as if the level had refused the entity.
        if (!LanternSoulApostleHellfire.prepareChild((Entity) (Object) this, spawned)) return false;
        return original.call(level, spawned);
    }
}
