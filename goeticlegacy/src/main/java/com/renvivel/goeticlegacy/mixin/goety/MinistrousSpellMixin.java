/*
 * Hooks MinistrousSpell.SpellResult at two points. At the head, an active mass-recruit axis
 * enhancement on a caster who is not shifting cancels the normal spell and schedules
 * AxisMinistrousRecruit instead. Otherwise the spell runs, and after each setLimitedLife call
 * SageAccessoryRules recomputes the summon's lifetime from its true owner.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.axis.AxisMinistrousRecruit;
import com.renvivel.goeticlegacy.common.item.curios.SageAccessoryRules;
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
    @WrapOperation(
            method = "SpellResult",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/common/entities/ally/Summoned;setLimitedLife(I)V"
            ),
            remap = false,
            require = 1
    )
    private void sage$lifetime(Summoned summon, int ticks, Operation<Void> original) {
        // The original setLimitedLife runs first, so the refresh can override the tick count it
        // just set.
        original.call(summon, ticks);
        SageAccessoryRules.refreshSummonLifetime(summon, summon.getTrueOwner());
    }

    /**
     * Runs before anything in SpellResult. When it cancels, the setLimitedLife wrap in the same
     * method is never reached for that cast.
     */
    @Inject(method = "SpellResult", at = @At("HEAD"), cancellable = true, remap = false)
    private void axis$massRecruit(ServerLevel level, LivingEntity caster, ItemStack staff, SpellStat stats, CallbackInfo ci) {
        MinistrousSpell spell = (MinistrousSpell) (Object) this;
        // A shifting caster always gets the normal spell, even with the enhancement active.
        if (AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.MINISTROUS_MASS_RECRUIT) &&
                !spell.isShifting(caster)) {
            // cancel only marks the callback, so the schedule call on the next line still runs
            // before SpellResult returns.
            ci.cancel();
            AxisMinistrousRecruit.schedule(spell, level, caster, staff, stats);
        }
    }
}
