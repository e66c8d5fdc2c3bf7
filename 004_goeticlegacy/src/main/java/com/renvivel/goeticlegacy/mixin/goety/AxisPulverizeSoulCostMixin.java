/*
 * Overrides the soul cost a dark wand reports for one cast. This happens only when a crouching
 * player holds a wand whose current spell is Pulverize and the deep-chain enhancement is active.
 * In every other case the method returns early and the wand's own cost calculation runs.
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
        // Each guard returns without setting a value, so the original SoulUse still runs. The
        // result is replaced only when all three checks pass.
        if (!(caster instanceof Player player) || !player.m_6047_() || !(stack.m_41720_() instanceof IWand wand)) {
            return;
        }

        if (!(wand.getSpell(stack) instanceof PulverizeSpell)) {
            return;
        }

        if (!AxisStaffEnhancement.isActive(player, stack, AxisStaffEnhancement.Feature.PULVERIZE_DEEP_CHAIN)) {
            return;
        }

        // AxisPulverizeSoulCost combines the configured sneak cost with the player's soul
        // discount, and that value becomes the wand's cost.
        cir.setReturnValue(AxisPulverizeSoulCost.sneakCost(
                Config.AXIS_MUNDI.pulverizeSneakSoulCost.get(),
                SEHelper.soulDiscount(player)
        ));
    }
}
