/*
 * Overrides DarkWand.SoulUse at its head when a player whose m_6047_ is true casts the pulverize
 * spell from a staff with the deep-chain feature active. The configured sneak soul cost and the
 * player's soul discount go to AxisPulverizeSoulCost.sneakCost. Setting the return value cancels
 * the wand's own cost calculation.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.magic.spells.geomancy.PulverizeSpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisPulverizeSoulCost;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DarkWand.class)
public abstract class AxisPulverizeSoulCostMixin {
    @Inject(method = "SoulUse", at = @At("HEAD"), remap = false, cancellable = true)
    private void axis$sneakSingleCost(LivingEntity caster, ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        // If any check fails, SoulUse runs normally. The checks short-circuit in order, so
        // getSpell is called only once the stack's item is known to be an IWand.
        if (!(caster instanceof Player player) || !player.m_6047_()
                || !(stack.m_41720_() instanceof IWand wand)
                || !(wand.getSpell(stack) instanceof PulverizeSpell)
                || !AxisStaffEnhancement.isActive(player, stack,
                        AxisStaffEnhancement.Feature.PULVERIZE_DEEP_CHAIN)) return;
        cir.setReturnValue(AxisPulverizeSoulCost.sneakCost(
                Config.read(Config.TOOLS.axisMundi.pulverizeSneakSoulCost),
                SEHelper.soulDiscount(player)));
    }
}
