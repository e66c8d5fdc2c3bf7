/*
 * Sends a barricade cast to AxisBarricadeService when the staff has the obsidian-arc Axis feature
 * active for the caster. Otherwise Goety's BarricadeSpell runs as usual.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.BarricadeSpell;
import com.renvivel.goeticlegacy.common.axis.AxisBarricadeService;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BarricadeSpell.class)
public abstract class AxisBarricadeSpellMixin {
    @Inject(method = "SpellResult", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$cast(
            ServerLevel level,
            LivingEntity caster,
            ItemStack staff,
            SpellStat stats,
            CallbackInfo ci
    ) {
        if (!AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.BARRICADE_OBSIDIAN_ARC)) {
            return;
        }
        // Cancelling at the head skips the whole original SpellResult, so only the service's cast
        // takes effect.
        ci.cancel();
        // The cast through Object lets the handler pass its target instance, which the compiler
        // cannot see as a BarricadeSpell.
        AxisBarricadeService.cast((BarricadeSpell) (Object) this, level, caster, staff, stats);
    }
}
