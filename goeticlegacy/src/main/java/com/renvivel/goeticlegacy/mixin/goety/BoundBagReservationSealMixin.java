/*
 * Intercepts four static methods of FocusReservation, a class named by string and marked @Pseudo,
 * at their HEAD. When the wand carries a bound bag (WandFocusCompat.hasBoundBag), each one
 * short-circuits. isReservedBy returns false, findReservedSlot returns null, getDisplayFocus
 * returns ItemStack.f_41583_, and releaseHeld is cancelled after the bag's selection is reset.
 * Without a bound bag each original runs. Every injection uses require = 1, so an unmatched
 * signature fails at mixin application instead of silently skipping.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;
import com.renvivel.goeticlegacy.utils.goety.WandFocusCompat;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bound Bag focus is wedded to the staff; a core held-wand reservation must not apply.
 */
@Pseudo
@Mixin(targets = {"com.Polarice3.Goety.utils.FocusReservation"}, remap = false)
public abstract class BoundBagReservationSealMixin {

    @Inject(method = "isReservedBy(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void goeticlegacy$sealIsReservedBy(ItemStack focus, ItemStack wand, CallbackInfoReturnable<Boolean> cir) {
        // The focus argument is not consulted. Only the wand decides whether the reservation is
        // bypassed.
        if (WandFocusCompat.hasBoundBag(wand)) cir.setReturnValue(false);
    }

    @Inject(method = "findReservedSlot(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)Lcom/Polarice3/Goety/utils/FocusReservation$FocusSlot;", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void goeticlegacy$sealFindReservedSlot(Player player, ItemStack wand, CallbackInfoReturnable<Object> cir) {
        if (WandFocusCompat.hasBoundBag(wand)) cir.setReturnValue(null);
    }

    @Inject(method = "getDisplayFocus(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void goeticlegacy$sealDisplayFocus(ItemStack wand, ItemStack fallback, CallbackInfoReturnable<ItemStack> cir) {
        // The fallback argument is ignored as well, so a bound-bag wand never shows the caller's
        // fallback focus.
        if (WandFocusCompat.hasBoundBag(wand)) cir.setReturnValue(ItemStack.f_41583_);
    }

    @Inject(method = "releaseHeld(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private static void goeticlegacy$sealReleaseHeld(Player player, CallbackInfo ci) {
        // With a null player the original releaseHeld still runs.
        if (player == null) return;
        // The wand is looked up from the player, because releaseHeld receives no wand. An empty
        // bag stack means no bound bag, and the original runs.
        ItemStack wand = WandUtil.findWand(player);
        ItemStack bag = WandFocusCompat.boundBagStack(wand);
        if (!bag.m_41619_()) {
            // The selected slot is set to -1 before the original is cancelled, so the bag's
            // selection is reset in place of the core release.
            BoundFocusBagItem.setSelectedSlot(bag, -1);
            ci.cancel();
        }
    }
}
