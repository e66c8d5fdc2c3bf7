/*
 * Replaces the spell's result with a scheduled mass recruit when the MINISTROUS_MASS_RECRUIT
 * enhancement is active for this caster and staff.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.renvivel.goeticlegacy.common.axis.AxisMinistrousRecruit;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinistrousSpell.class)
public abstract class MinistrousSpellMixin {
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$massRecruit(ServerLevel worldIn, LivingEntity Caster, ItemStack staff,
                                  SpellStat spellStat, CallbackInfo ci) {
        MinistrousSpell spell = (MinistrousSpell) (Object) this;
        // A shifting caster gets the normal spell. Otherwise, the original SpellResult is
        // cancelled before any of it runs, and AxisMinistrousRecruit.schedule receives the same
        // level, caster, staff and stats.
        if (AxisStaffEnhancement.isActive(Caster, staff, AxisStaffEnhancement.Feature.MINISTROUS_MASS_RECRUIT)
                && !spell.isShifting(Caster)) {
            ci.cancel();
            AxisMinistrousRecruit.schedule(spell, worldIn, Caster, staff, spellStat);
        }
    }
}
