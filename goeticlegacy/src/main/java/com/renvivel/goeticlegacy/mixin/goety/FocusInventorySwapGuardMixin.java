/*
 * Guards the server-side swap between the wand's focus slot and a slot of the player's own
 * inventory. The stock swapFocus is cancelled unless the slot lies inside m_150109_, the wand has
 * no bound bag, and the wand carries a SoulUsingItemHandler. Unlike the bag swap, only the
 * incoming stack is checked against wand slot 0; the outgoing focus is not checked against the
 * inventory slot.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CSwapFocusTwoPacket;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CSwapFocusTwoPacket.class)
public abstract class FocusInventorySwapGuardMixin {
    @Inject(method = "swapFocus", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$validateSwap(int slot, Player player, CallbackInfo callback) {
        if (player == null || slot < 0 || slot >= player.m_150109_().m_6643_()) {
            callback.cancel();
            return;
        }
        var wand = WandUtil.findWand(player);
        if (WandFocusCompat.hasBoundBag(wand)) {
            callback.cancel();
            return;
        }
        var handler = wand.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (!(handler instanceof SoulUsingItemHandler soul)) {
            callback.cancel();
            return;
        }
        ItemStack equipped = soul.getStackInSlot(0);
        ItemStack selected = player.m_150109_().m_8020_(slot);
        // getSlot() must be the same object as slot 0; a chosen stack that is m_41619_ passes
        // without validity or size checks.
        if (soul.getSlot() != equipped
                || (!selected.m_41619_() && (!soul.isItemValid(0, selected)
                || selected.m_41613_() > soul.getSlotLimit(0)))) {
            callback.cancel();
        }
    }
}
