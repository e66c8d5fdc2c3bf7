/*
 * Widens Goety's wand-circle check: when canOpenWandCircle returns false, the result is flipped to
 * true if the player's wand holds a BoundFocusBagItem in handler slot 0, and a true result is left
 * unchanged.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;
import com.Polarice3.Goety.utils.TotemFinder;
import com.Polarice3.Goety.utils.WandUtil;
import com.renvivel.goeticlegacy.common.item.curios.boundfocusbag.BoundFocusBagItem;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TotemFinder.class)
public class TotemFinderMixin {

    @Inject(method = "canOpenWandCircle", at = @At("RETURN"), cancellable = true, remap = false)
    private static void goeticlegacy$allowWithBoundFocusBag(Player player, CallbackInfoReturnable<Boolean> cir) {
        // Only allow if not already allowed
        if (cir.getReturnValueZ()) return;

        // An empty wand stack keeps the original false result.
        ItemStack wand = WandUtil.findWand(player);
        if (wand.m_41619_()) return;

        // Any exception while reading the wand's handler is swallowed, leaving the original false
        // result.
        try {
            SoulUsingItemHandler wandHandler = SoulUsingItemHandler.get(wand);
            ItemStack slotStack = wandHandler.getStackInSlot(0);
            if (slotStack.m_41720_() instanceof BoundFocusBagItem) {
                cir.setReturnValue(true);
            }
        } catch (Exception ignored) {
            // Handler not available
        }
    }
}
