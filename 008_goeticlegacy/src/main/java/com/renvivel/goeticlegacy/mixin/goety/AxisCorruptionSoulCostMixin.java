/*
 * Replaces the soul cost that DarkWand.SoulUse returns when a player casts the corrupted beam
 * spell from a staff with the corruption beam feature active. The value SoulUse computed is thrown
 * away and rebuilt from SoulCost. It is scaled by the config multiplier and floored at 1. It is
 * then doubled when a focus is present and the enchant multi-cost setting is on. Last, it is
 * scaled by the player's soul discount.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.magic.spells.CorruptedBeamSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DarkWand.class)
public abstract class AxisCorruptionSoulCostMixin {
    @Inject(method = "SoulUse", at = @At("RETURN"), remap = false, cancellable = true)
    private void axis$reduceCorruptionCost(LivingEntity caster, ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!(caster instanceof Player player) || !(stack.m_41720_() instanceof IWand wand)) return;
        if (!(wand.getSpell(stack) instanceof CorruptedBeamSpell)) return;
        if (!AxisStaffEnhancement.isActive(player, stack, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)) return;
        int baseCost = ((DarkWand) (Object) this).SoulCost(stack);
        // multiplied is true only when m_41619_ is false for the focus stack and
        // SpellConfig.EnchantMultiCost is enabled.
        boolean multiplied = !IWand.getFocus(stack).m_41619_() && SpellConfig.EnchantMultiCost.get();
        // Example: base 20 with multiplier 0.5 gives 10. With multiplied set this becomes 20, and
        // a soul discount of 0.9 gives a returned cost of 18. Each int cast truncates toward zero.
        int discountedCost = Math.max(1, (int) (baseCost * Config.read(
                Config.TOOLS.axisMundi.corruptionSoulCostMultiplier).floatValue()));
        float soulDiscount = SEHelper.soulDiscount(player);
        cir.setReturnValue((int) (discountedCost * (multiplied ? 2.0F : 1.0F) * soulDiscount));
    }
}
