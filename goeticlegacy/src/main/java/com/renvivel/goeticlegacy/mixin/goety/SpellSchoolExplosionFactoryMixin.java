/*
 * Attaches spell school data to each LootingExplosion built by ExplosionUtil.lootExplode. It does
 * this by wrapping the constructor call and pulling the pending data from SpellSchoolExplosions
 * just before construction.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.utils.ExplosionUtil;
import com.Polarice3.Goety.utils.LootingExplosion;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolExplosion;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolExplosions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ExplosionUtil.class, remap = false)
public abstract class SpellSchoolExplosionFactoryMixin {

    @WrapOperation(
            method = "lootExplode",
            require = 1,
            allow = 1,
            at = @At(
                    value = "NEW",
                    target = "com/Polarice3/Goety/utils/LootingExplosion"
            )
    )
    private static LootingExplosion goeticLegacy$schoolExplosion(Level level, Entity source,
                                                                 double x, double y, double z,
                                                                 float radius, boolean hurtAllies,
                                                                 Explosion.BlockInteraction interaction,
                                                                 LootingExplosion.Mode loot,
                                                                 Operation<LootingExplosion> original) {
        // take is called on every lootExplode, whether or not a carrier started it, and always
        // before the constructor runs.
        SpellSchoolData school = SpellSchoolExplosions.take();
        // The explosion is built with the original arguments. The cast below needs
        // LootingExplosion to implement SpellSchoolExplosion at runtime, or it throws
        // ClassCastException; the school is stored on the new instance before it is returned.
        var explosion = original.call(level, source, x, y, z, radius, hurtAllies, interaction, loot);
        ((SpellSchoolExplosion) explosion).goeticLegacy$schools(school);
        return explosion;
    }
}
