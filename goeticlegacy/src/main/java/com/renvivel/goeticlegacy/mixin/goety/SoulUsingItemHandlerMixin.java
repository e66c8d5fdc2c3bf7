package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widens Goety's soul-using item handler so a bound focus bag can sit in the focus slot and stand
 * in for whatever focus it has selected.
 */
@Mixin(SoulUsingItemHandler.class)
public class SoulUsingItemHandlerMixin {

    @Inject(method = "isItemValid", at = @At("RETURN"), cancellable = true, remap = false)
    private void goeticlegacy$allowBoundBag(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only widens the check; stacks the original handler already accepts keep their result
        // untouched.
        if (cir.getReturnValueZ()) return;
        if (stack.m_41720_() instanceof BoundFocusBagItem) {
            cir.setReturnValue(true);
        }
    }

    /**
     * getSlot -> focus bag (BoundFocusBagItem) -> proxy to its selected slot item.
     * When no focus is selected or the selected slot is empty, EMPTY is returned instead.
     */
    @Inject(method = "getSlot", at = @At("RETURN"), cancellable = true, remap = false)
    private void goeticlegacy$proxyBagFocus(CallbackInfoReturnable<ItemStack> cir) {
        ItemStack focusStack = cir.getReturnValue();
        // Empty stacks and anything that is not a bound focus bag fall through with the original
        // result.
        if (focusStack.m_41619_()) return;
        if (!(focusStack.m_41720_() instanceof BoundFocusBagItem)) return;

        int sel = BoundFocusBagItem.getSelectedSlot(focusStack);
        // A negative selection is never exposed as an actual focus; treat it as empty.
        if (sel < 0) {
            cir.setReturnValue(ItemStack.f_41583_);
            return;
        }

        FocusBagItemHandler bagHandler = BoundFocusBagItem.getHandler(focusStack);
        // Without a bag handler the bag stack itself is left as the result rather than forced to
        // empty.
        if (bagHandler == null) return;
        ItemStack selected = bagHandler.getStackInSlot(sel);
        // Empty selected slot -> no focus available
        if (selected.m_41619_()) {
            cir.setReturnValue(ItemStack.f_41583_);
            return;
        }
        // Callers reading the slot now get the bag's selected focus, not the bag, so focus checks
        // and casts act on that inner item.
        cir.setReturnValue(selected);
    }
}
