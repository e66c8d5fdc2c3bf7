/*
 * Widens Goety's enchanting-table check for focus enchantments so some wind items can take them.
 * It runs after the original method returns and can only turn a false result into true, never the
 * reverse.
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

@Mixin(FocusEnchantments.class)
public class FocusEnchantmentsMixin {
    @Inject(method = "canApplyAtEnchantingTable",
            at = @At("RETURN"), cancellable = true, remap = false)
    private void goeticlegacy$allowModItems(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only act when the original logic returned false
        if (cir.getReturnValueZ()) return;

        // The mixin instance is the enchantment being tested, so comparing it by identity with the
        // registered ModEnchantments entries picks which ones are allowed.
        Enchantment self = (Enchantment) (Object) this;

        if (stack.m_41720_() instanceof WindBookItem) {
            if (self == ModEnchantments.POTENCY.get() || self == ModEnchantments.RADIUS.get()) {
                cir.setReturnValue(true);
            }
            // Wind books accept only POTENCY and RADIUS and return here, so the checks below never
            // run for them.
            return;
        }

        // Gale plume fans also accept DURATION and VELOCITY, while umbrellas and maces below
        // accept POTENCY, RADIUS and DURATION. Any other item or enchantment keeps the original
        // false.
        if (stack.m_41720_() instanceof GalePlumeFanItem) {
            if (self == ModEnchantments.POTENCY.get() ||
                    self == ModEnchantments.RADIUS.get() ||
                    self == ModEnchantments.DURATION.get() ||
                    self == ModEnchantments.VELOCITY.get()) {
                cir.setReturnValue(true);
            }
        }

        if (stack.m_41720_() instanceof WindUmbrellaItem) {
            if (self == ModEnchantments.POTENCY.get() ||
                    self == ModEnchantments.RADIUS.get() ||
                    self == ModEnchantments.DURATION.get()) {
                cir.setReturnValue(true);
            }
        }

        if (stack.m_41720_() instanceof GaleMaceItem) {
            if (self == ModEnchantments.POTENCY.get() ||
                    self == ModEnchantments.RADIUS.get() ||
                    self == ModEnchantments.DURATION.get()) {
                cir.setReturnValue(true);
            }
        }
    }
}
