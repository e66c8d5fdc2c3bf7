/*
 * Intercepts the server's handling of a request to move a focus into the focus bag, before the
 * stock handler runs. A request with no sender is dropped outright, as is one whose found wand
 * lacks a SoulUsingItemHandler capability. When the wand has a bound bag, the stock deposit is
 * replaced by a main-thread task that passes -1 to the bag's setSelectedSlot; otherwise the stock
 * consume runs unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CAddFocusToBagPacket;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CAddFocusToBagPacket.class)
public abstract class FocusBagDepositGuardMixin {
    @Inject(method = "consume", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$requireWand(CAddFocusToBagPacket packet,
                                  Supplier<NetworkEvent.Context> context, CallbackInfo callback) {
        ServerPlayer player = context.get().getSender();
        if (player == null) {
            callback.cancel();
            return;
        }
        ItemStack wand = WandUtil.findWand(player);
        // orElse(null) gives null when the capability is absent, and instanceof on null is false,
        // so that case is cancelled as well.
        if (!(wand.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null) instanceof SoulUsingItemHandler)) {
            callback.cancel();
            return;
        }
        ItemStack bag = WandFocusCompat.boundBagStack(wand);
        if (!bag.m_41619_()) {
            var ctx = context.get();
            // The queued task looks up the sender, wand and bag again when it runs, instead of
            // reusing the stacks found above.
            ctx.enqueueWork(() -> {
                ServerPlayer sender = ctx.getSender();
                if (sender == null) return;
                ItemStack heldWand = WandUtil.findWand(sender);
                ItemStack heldBag = WandFocusCompat.boundBagStack(heldWand);
                if (!heldBag.m_41619_()) BoundFocusBagItem.setSelectedSlot(heldBag, -1);
            });
            // Marking the packet handled and then cancelling keeps the stock deposit from running
            // for a wand with a bound bag.
            ctx.setPacketHandled(true);
            callback.cancel();
        }
    }
}
