/*
 * Overrides the soul cost that DarkWand's SoulUse reports in one case only. The caster must be a
 * player passing the sneak check and holding an IWand whose resolved spell is a PulverizeSpell,
 * with the Axis deep-chain feature active. Any failed check returns without touching cir, so
 * Goety's normal cost calculation runs.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.magic.spells.geomancy.PulverizeSpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisPulverizeSoulCost;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DarkWand.class)
public abstract class AxisPulverizeSoulCostMixin {
	/**
	 * Sneaking deep-pulverize casts use the configured sneak soul cost, reduced by the player's soul discount.
	 */
	@Inject(method = "SoulUse", at = @At("HEAD"), remap = false, cancellable = true)
	private void axis$sneakSingleCost(LivingEntity caster, ItemStack stack, CallbackInfoReturnable<Integer> cir) {
		if (!(caster instanceof Player player)) {
			return;
		}
		if (!player.m_6047_()) {
			return;
		}
		if (!(stack.m_41720_() instanceof IWand)) {
			return;
		}
		// The spell comes from WandFocusCompat rather than the stack directly, so the check
		// follows whatever focus that helper reports for this stack and player.
		if (!(WandFocusCompat.resolveSpell(stack, player) instanceof PulverizeSpell)) {
			return;
		}
		if (!AxisStaffEnhancement.isActive(player, stack, AxisStaffEnhancement.Feature.PULVERIZE_DEEP_CHAIN)) {
			return;
		}
		// The configured base and the player's soul discount are combined by sneakCost. Setting
		// the return value cancels the rest of SoulUse, so Goety's own cost logic is skipped for
		// this case.
		int base = Config.read(Config.TOOLS.axisMundi.pulverizeSneakSoulCost);
		cir.setReturnValue(AxisPulverizeSoulCost.sneakCost(base, SEHelper.soulDiscount(player)));
	}
}
