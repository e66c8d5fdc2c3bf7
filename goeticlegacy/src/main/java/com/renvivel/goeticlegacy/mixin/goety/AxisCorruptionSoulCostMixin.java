/*
 * Replaces the value DarkWand.SoulUse returns when a player casts a CorruptedBeamSpell with the
 * Axis CORRUPTION_BEAM feature active. Every earlier guard returns early and leaves the original
 * result unchanged. The new cost is built from DarkWand.SoulCost, the configured multiplier, a
 * doubling when a focus is present and SpellConfig.EnchantMultiCost is set, and the player's soul
 * discount.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.Polarice3.Goety.common.magic.spells.CorruptedBeamSpell;
import com.Polarice3.Goety.config.SpellConfig;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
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
public abstract class AxisCorruptionSoulCostMixin {
    @Inject(method = "SoulUse", at = @At("RETURN"), remap = false, cancellable = true)
    private void axis$reduceCorruptionCost(LivingEntity entity, ItemStack staff, CallbackInfoReturnable<Integer> cir) {
        if (!(entity instanceof Player player)) {
            return;
        }

        // Only staffs whose item implements IWand are considered.
        if (!(staff.m_41720_() instanceof IWand)) {
            return;
        }
        // The focus is resolved here but used only to decide the enchantment doubling below.
        ItemStack focus = WandFocusCompat.resolveFocus(staff, player);
        if (!(WandFocusCompat.resolveSpell(staff, player) instanceof CorruptedBeamSpell)) {
            return;
        }
        if (!AxisStaffEnhancement.isActive(player, staff, AxisStaffEnhancement.Feature.CORRUPTION_BEAM)) {
            return;
        }

        int baseSoulCost = ((DarkWand) (Object) this).SoulCost(staff);
        boolean hasEnchantmentMultiplier = !focus.m_41619_() && SpellConfig.EnchantMultiCost.get();
        // Worked example: base 10 with a multiplier of 0.5 gives 5. With base 1 the product 0.5
        // truncates to 0, and the floor lifts it to 1.
        int multipliedSoulCost = Math.max(
                1,
                (int) (baseSoulCost * Config.read(Config.TOOLS.axisMundi.corruptionSoulCostMultiplier).floatValue()));
        float soulDiscount = SEHelper.soulDiscount(player);
        // Continuing the example: 5 × 2.0 (doubling applies) × a discount of 0.8 = 8.0, which
        // truncates to 8. The discount is applied after the floor of 1.
        cir.setReturnValue((int) (multipliedSoulCost * (hasEnchantmentMultiplier ? 2.0F : 1.0F) * soulDiscount));
    }
}
