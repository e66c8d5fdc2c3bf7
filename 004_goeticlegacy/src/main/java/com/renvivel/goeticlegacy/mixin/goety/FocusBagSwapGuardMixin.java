/*
 * Checks a focus swap between the wand and a focus bag before swapFocus runs, and cancels it when
 * any check fails. The wand and bag are found on the player, and each must expose its expected
 * item handler type. The requested slot must lie within the bag's slot count. The swap then goes
 * ahead only if each stack could legally move to the other side.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CSwapFocusPacket;
import com.Polarice3.Goety.utils.TotemFinder;
import com.Polarice3.Goety.utils.WandUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CSwapFocusPacket.class)
public abstract class FocusBagSwapGuardMixin {
    @Inject(method = "swapFocus", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$validateSwap(int slot, Player player, CallbackInfo ci) {
        // Negative slots are refused here. The upper bound needs the bag handler, so it is checked
        // further down.
        if (player == null || slot < 0) {
            ci.cancel();
            return;
        }
        ItemStack wandStack = WandUtil.findWand(player);
        ItemStack bagStack = TotemFinder.findBag(player);
        IItemHandler wandHandler = wandStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        IItemHandler bagHandler = bagStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (!(wandHandler instanceof SoulUsingItemHandler wandItemHandler) || !(bagHandler instanceof FocusBagItemHandler focusBagHandler) || slot >= focusBagHandler.getSlots()) {
            ci.cancel();
            return;
        }
        ItemStack currentInWand = wandItemHandler.getStackInSlot(0);
        ItemStack inventoryStack = focusBagHandler.getStackInSlot(slot);
        // There are three reasons to cancel. First, getSlot() is not the very same object as wand
        // slot 0; this is an identity test, not stack equality. Second, the wand's focus is
        // invalid for the bag slot or exceeds its limit. Third, the bag stack is invalid for wand
        // slot 0 or exceeds that limit. Empty stacks skip their check, so moving into an empty
        // slot is allowed.
        if (wandItemHandler.getSlot() != currentInWand
                || !currentInWand.m_41619_() && (!focusBagHandler.isItemValid(slot, currentInWand) || currentInWand.m_41613_() > focusBagHandler.getSlotLimit(slot))
                || !inventoryStack.m_41619_() && (!wandItemHandler.isItemValid(0, inventoryStack) || inventoryStack.m_41613_() > wandItemHandler.getSlotLimit(0))) {
            ci.cancel();
        }
    }
}
