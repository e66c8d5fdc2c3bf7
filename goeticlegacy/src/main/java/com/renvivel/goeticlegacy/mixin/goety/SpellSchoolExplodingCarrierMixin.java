/*
 * Wraps the lootExplode call in lava balls and pyroclasts so the explosion is created inside
 * SpellSchoolExplosions.create, together with the carrier's spell school data. lootExplode has no
 * parameter for that data. The factory mixin on ExplosionUtil calls SpellSchoolExplosions.take
 * while constructing the explosion, which is how data handed to create can reach the new instance.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.utils.LootingExplosion;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolCarriers;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolExplosions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "com.Polarice3.Goety.common.entities.projectiles.Lavaball",
        "com.Polarice3.Goety.common.entities.projectiles.Pyroclast"
})
public abstract class SpellSchoolExplodingCarrierMixin {

    // remap = false leaves the target descriptor unmapped because lootExplode is a mod method.
    // allow = 1 rejects a second matching call in a target.
    @WrapOperation(
            method = "*",
            require = 1,
            allow = 1,
            at = @At(
                    value = "INVOKE",
                    remap = false,
                    target = "Lcom/Polarice3/Goety/utils/ExplosionUtil;lootExplode(" +
                            "Lnet/minecraft/world/level/Level;" +
                            "Lnet/minecraft/world/entity/Entity;" +
                            "DDDF" +
                            "Z" +
                            "Lnet/minecraft/world/level/Explosion$BlockInteraction;" +
                            "Lcom/Polarice3/Goety/utils/LootingExplosion$Mode;" +
                            ")Lcom/Polarice3/Goety/utils/LootingExplosion;"
            )
    )
    private LootingExplosion goeticLegacy$schoolExplosion(Level level, Entity source, double x, double y, double z,
                                                          float radius, boolean hurtAllies,
                                                          Explosion.BlockInteraction interaction,
                                                          LootingExplosion.Mode loot,
                                                          Operation<LootingExplosion> original) {
        // All original arguments pass through unchanged; only running the call is deferred to
        // create.
        return SpellSchoolExplosions.create(
                SpellSchoolCarriers.data((Entity) (Object) this),
                () -> original.call(level, source, x, y, z, radius, hurtAllies, interaction, loot)
        );
    }
}
