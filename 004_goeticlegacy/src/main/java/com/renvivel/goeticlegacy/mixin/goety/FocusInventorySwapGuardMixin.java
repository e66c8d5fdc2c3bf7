/*
 * Checks a swap between the wand's focus and a slot of the player's own inventory, cancelling
 * swapFocus before it runs when the slot is out of range or the move would be invalid.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CSwapFocusTwoPacket;
import com.Polarice3.Goety.utils.WandUtil;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CSwapFocusTwoPacket.class)
public abstract class FocusInventorySwapGuardMixin {
    @Inject(method = "swapFocus", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$validateSwap(int slot, Player player, CallbackInfo ci) {
        // The slot must fall between 0 and m_6643_() of the m_150109_() inventory, exclusive of
        // the top. For example, a slot equal to that count is refused.
        if (player == null || slot < 0 || slot >= player.m_150109_().m_6643_()) {
            ci.cancel();
            return;
        }
        ItemStack wandStack = WandUtil.findWand(player);
        IItemHandler handler = wandStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (!(handler instanceof SoulUsingItemHandler wandItemHandler)) {
            ci.cancel();
            return;
        }
        ItemStack currentInWand = wandItemHandler.getStackInSlot(0);
        ItemStack inventoryStack = player.m_150109_().m_8020_(slot);
        // Like the bag guard, this uses an identity test between getSlot() and slot 0. Unlike it,
        // only the incoming inventory stack is checked against wand slot 0; the wand's current
        // focus is never tested against the inventory slot.
        if (wandItemHandler.getSlot() != currentInWand
                || !inventoryStack.m_41619_() && (!wandItemHandler.isItemValid(0, inventoryStack) || inventoryStack.m_41613_() > wandItemHandler.getSlotLimit(0))) {
            ci.cancel();
        }
    }
}
