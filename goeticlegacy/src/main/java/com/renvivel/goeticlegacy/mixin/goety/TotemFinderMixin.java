/*
 * Overrides false results of Goety's wand circle and focus bag checks with true when the wand
 * found for the player holds a Bound Focus Bag in slot 0. Both hooks run at RETURN, so Goety's own
 * check always runs first and true results pass unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.TotemFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a Bound Focus Bag held in the wand's first slot pass Goety's wand circle and focus bag
 * checks when they would otherwise fail.
 */
@Mixin(TotemFinder.class)
public class TotemFinderMixin {
    @Inject(method = "canOpenWandCircle", at = @At("RETURN"), cancellable = true, remap = false)
    private static void goeticlegacy$allowWithBoundFocusBag(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;
        if (goeticlegacy$hasBoundFocusBagInWand(player)) cir.setReturnValue(true);
    }

    @Inject(method = "hasFocusInBag", at = @At("RETURN"), cancellable = true, remap = false)
    private static void goeticlegacy$boundFocusBagCountsAsBag(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;
        if (goeticlegacy$hasBoundFocusBagInWand(player)) cir.setReturnValue(true);
    }

    @Unique
    private static boolean goeticlegacy$hasBoundFocusBagInWand(Player player) {
        // A null player, or a wand for which m_41619_ is true, never passes.
        if (player == null) return false;
        ItemStack wand = WandUtil.findWand(player);
        if (wand.m_41619_()) return false;
        try {
            // Any exception while reading the handler counts as no bag. With
            // SoulUsingItemHandlerFallbackMixin, a wand whose handler is not a
            // SoulUsingItemHandler yields an empty handler here instead of throwing.
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            // Only slot 0 is checked, so a bag in any other slot does not count.
            return wandHandler.getStackInSlot(0).m_41720_() instanceof BoundFocusBagItem;
        } catch (Exception ignored) {
            return false;
        }
    }
}
