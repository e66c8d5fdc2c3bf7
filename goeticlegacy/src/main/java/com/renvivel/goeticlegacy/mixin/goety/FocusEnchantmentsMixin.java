/*
 * Widens the enchanting table check for focus enchantments so that four of the mod's wind items
 * accept certain ones. The hook runs at RETURN and only ever turns a false answer into true, never
 * the reverse. An answer that is already true is left unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.enchantments.FocusEnchantments;
import com.Polarice3.Goety.common.enchantments.ModEnchantments;
import com.renvivel.goeticlegacy.common.item.book.WindBookItem;
import com.renvivel.goeticlegacy.common.item.wind.GaleMaceItem;
import com.renvivel.goeticlegacy.common.item.wind.GalePlumeFanItem;
import com.renvivel.goeticlegacy.common.item.wind.WindUmbrellaItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FocusEnchantments.class)
public class FocusEnchantmentsMixin {
    @Inject(method = "canApplyAtEnchantingTable", at = @At("RETURN"), cancellable = true, remap = false)
    private void goeticlegacy$allowModItems(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            return;
        }
        Enchantment self = (Enchantment) (Object) this;
        // Wind books accept POTENCY and RADIUS only. The early return skips the remaining item
        // checks, so DURATION on a wind book stays false.
        if (stack.m_41720_() instanceof WindBookItem) {
            if (self == ModEnchantments.POTENCY.get() || self == ModEnchantments.RADIUS.get()) {
                cir.setReturnValue(true);
            }
            return;
        }
        // The fan accepts POTENCY, RADIUS, DURATION and VELOCITY. The umbrella and mace below
        // accept the same set without VELOCITY. These branches do not return, so each later
        // instanceof test still runs, and any match can set the result to true.
        if (stack.m_41720_() instanceof GalePlumeFanItem) {
            if (self == ModEnchantments.POTENCY.get()
                    || self == ModEnchantments.RADIUS.get()
                    || self == ModEnchantments.DURATION.get()
                    || self == ModEnchantments.VELOCITY.get()) {
                cir.setReturnValue(true);
            }
        }
        if (stack.m_41720_() instanceof WindUmbrellaItem) {
            if (self == ModEnchantments.POTENCY.get()
                    || self == ModEnchantments.RADIUS.get()
                    || self == ModEnchantments.DURATION.get()) {
                cir.setReturnValue(true);
            }
        }
        if (stack.m_41720_() instanceof GaleMaceItem) {
            if (self == ModEnchantments.POTENCY.get()
                    || self == ModEnchantments.RADIUS.get()
                    || self == ModEnchantments.DURATION.get()) {
                cir.setReturnValue(true);
            }
        }
    }
}
