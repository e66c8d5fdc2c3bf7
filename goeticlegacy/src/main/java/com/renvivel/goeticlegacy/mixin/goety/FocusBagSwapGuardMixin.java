/*
 * Guards the server-side swap between the wand's focus slot and a slot of the bag found by
 * TotemFinder, and lets the stock swapFocus run only when every check passes. Wands with a bound
 * bag are refused outright. Both stacks must also fit where they would land: the wand's current
 * focus must be valid for the bag slot and within its limit. The chosen bag stack must likewise be
 * valid for wand slot 0 and within its limit.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CSwapFocusPacket;
import com.Polarice3.Goety.utils.TotemFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CSwapFocusPacket.class)
public abstract class FocusBagSwapGuardMixin {
    @Inject(method = "swapFocus", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$validateSwap(int slot, Player player, CallbackInfo callback) {
        if (player == null || slot < 0) {
            callback.cancel();
            return;
        }

        var wand = WandUtil.findWand(player);
        if (WandFocusCompat.hasBoundBag(wand)) {
            callback.cancel();
            return;
        }

        var bag = TotemFinder.findBag(player);
        var wandHandler = wand.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        var bagHandler = bag.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // The slot is checked against the bag's own size, so slot 5 on a 4-slot bag is cancelled.
        if (!(wandHandler instanceof SoulUsingItemHandler soul)
                || !(bagHandler instanceof FocusBagItemHandler focusBag)
                || slot >= focusBag.getSlots()) {
            callback.cancel();
            return;
        }

        ItemStack equipped = soul.getStackInSlot(0);
        ItemStack selected = focusBag.getStackInSlot(slot);
        // getSlot() must return the very same stack object as slot 0, not merely an equal one;
        // when a side's stack is m_41619_, that side skips its validity and size checks.
        if (soul.getSlot() != equipped
                || (!equipped.m_41619_() && (!focusBag.isItemValid(slot, equipped)
                || equipped.m_41613_() > focusBag.getSlotLimit(slot)))
                || (!selected.m_41619_() && (!soul.isItemValid(0, selected)
                || selected.m_41613_() > soul.getSlotLimit(0)))) {
            callback.cancel();
        }
    }
}
