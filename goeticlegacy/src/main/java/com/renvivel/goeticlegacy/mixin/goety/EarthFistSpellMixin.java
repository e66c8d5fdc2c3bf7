/*
 * Swaps the earth fist spell's result for AxisEarthFistService.cast when the
 * EARTH_FIST_GRAVITY_CORE enhancement is active for the caster and staff; otherwise the spell runs
 * unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell;
import com.renvivel.goeticlegacy.common.axis.AxisEarthFistService;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EarthFistSpell.class)
public abstract class EarthFistSpellMixin {
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void goeticlegacy$triplePunch(ServerLevel worldIn,
                                          LivingEntity Caster,
                                          ItemStack staff,
                                          SpellStat spellStat,
                                          CallbackInfo ci) {
        if (!AxisStaffEnhancement.isActive(Caster, staff, AxisStaffEnhancement.Feature.EARTH_FIST_GRAVITY_CORE)) {
            return;
        }
        // Cancelling at HEAD means none of the original SpellResult runs, so the service call
        // performs the whole cast. Unlike the ministrous hook, there is no exception for a
        // shifting caster.
        ci.cancel();
        AxisEarthFistService.cast((EarthFistSpell) (Object) this, worldIn, Caster, staff, spellStat);
    }
}
