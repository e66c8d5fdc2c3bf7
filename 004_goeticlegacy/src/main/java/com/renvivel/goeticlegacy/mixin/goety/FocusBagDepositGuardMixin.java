/*
 * Guards server handling of the add-focus-to-bag packet. The packet's consume method is cancelled
 * before its body runs unless a sender exists and the wand found on that sender carries a
 * SoulUsingItemHandler item capability.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.common.network.client.focus.CAddFocusToBagPacket;
import com.Polarice3.Goety.utils.WandUtil;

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
    private static void goeticlegacy$requireWand(CAddFocusToBagPacket message, Supplier<NetworkEvent.Context> ctx, CallbackInfo ci) {
        ServerPlayer player = ctx.get().getSender();
        // A context with no sender player is refused outright, since there is no one whose wand
        // could be checked.
        if (player == null) {
            ci.cancel();
            return;
        }
        ItemStack stack = WandUtil.findWand(player);
        // orElse(null) turns a missing capability into null, which fails the instanceof test and
        // cancels the packet.
        if (!(stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null) instanceof SoulUsingItemHandler)) {
            ci.cancel();
        }
    }
}
