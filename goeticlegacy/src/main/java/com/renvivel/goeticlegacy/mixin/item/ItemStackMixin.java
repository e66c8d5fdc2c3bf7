/*
 * Shortens the max durability that ItemStack reports whenever the stack's tag holds
 * OminousDurabilityPenalty, by subtracting the stored integer from the vanilla result.
 */
package com.renvivel.goeticlegacy.mixin.item;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lowers the effective max durability of stacks carrying a durability penalty tag,
 * never going below 1.
 */
@Mixin(ItemStack.class)
public class ItemStackMixin {

    private static final String TAG_DURABILITY_PENALTY = "OminousDurabilityPenalty";

    @Inject(method = "getMaxDamage", at = @At("RETURN"), cancellable = true)
    private void goeticlegacy$modifyMaxDamage(CallbackInfoReturnable<Integer> cir) {
        ItemStack self = (ItemStack) (Object) this;
        if (self.m_41783_() != null && self.m_41783_().m_128441_(TAG_DURABILITY_PENALTY)) {
            int penalty = self.m_41783_().m_128451_(TAG_DURABILITY_PENALTY);
            int original = cir.getReturnValueI();
            // Clamped to at least 1: an original of 250 with a penalty of 40 gives 210, while a
            // penalty of 300 gives 1 instead of -50.
            cir.setReturnValue(Math.max(1, original - penalty));
        }
    }
}
