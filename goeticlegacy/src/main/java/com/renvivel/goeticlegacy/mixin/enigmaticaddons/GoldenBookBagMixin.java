/*
 * Adds a fallback to SuperAddonHandler.findBookInBag's result, reading
 * GoldenBookPassives.findStored only when the bag search came back empty.
 */
package com.renvivel.goeticlegacy.mixin.enigmaticaddons;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookPassives;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// When `findBookInBag` finds nothing on the server, falls back to a book
/// stored through {@link GoldenBookPassives}.
@Pseudo
@Mixin(targets = "auviotre.enigmatic.addon.handlers.SuperAddonHandler", remap = false)
public abstract class GoldenBookBagMixin {

    /**
     * Injecting at RETURN with cancellable = true lets the handler read the computed stack and
     * replace it. A non-empty result from the bag is always kept.
     */
    @Inject(
        method = "findBookInBag",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private static void goetic$storedBook(Player player, Item item, CallbackInfoReturnable<ItemStack> cir) {
        // Leaves the original result when player is null or m_9236_().f_46443_ is true.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        if (cir.getReturnValue().m_41619_()) {
            ItemStack stored = GoldenBookPassives.findStored(player, item);
            // An empty stored stack is not set, so the original empty return stands.
            if (!stored.m_41619_()) {
                cir.setReturnValue(stored);
            }
        }
    }
}
