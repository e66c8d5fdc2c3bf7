/*
 * When AxisStaffEnhancement reports EARTH_FIST_TRIPLE_PUNCH active for the caster and staff, hands
 * the Earth Fist cast to AxisEarthFistService. Goety's own SpellResult is skipped only when that
 * service returns true; otherwise the original spell runs unchanged.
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
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(EarthFistSpell.class)
public abstract class EarthFistSpellMixin {
    @Inject(method = "SpellResult",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void goeticlegacy$triplePunch(ServerLevel worldIn, LivingEntity caster, ItemStack staff, SpellStat spellStat,
            CallbackInfo ci) {
        boolean active = AxisStaffEnhancement.isActive(caster, staff,
                AxisStaffEnhancement.Feature.EARTH_FIST_TRIPLE_PUNCH);
        if (!active) return;
        EarthFistSpell self = (EarthFistSpell) (Object) this;
        if (AxisEarthFistService.cast(self, worldIn, caster, staff, spellStat)) {
            ci.cancel();
        }
    }
}
