/*
 * Lets GoldenBookPassives veto the per-tick inventory update of any ItemStack held by a player
 * when the level's f_46443_ flag is false. The veto cancels the vanilla tick before it starts.
 */
package com.renvivel.goeticlegacy.mixin.item;

import com.renvivel.goeticlegacy.common.goldenbook.GoldenBookPassives;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class GoldenBookInventoryTickMixin {
    @Inject(method = "inventoryTick", at = @At("HEAD"), cancellable = true)
    private void goetic$uniqueBookTick(Level level, Entity entity, int slotIndex, boolean selected, CallbackInfo ci) {
        // When the flag is set or the holder is not a player, nothing is checked and the stack
        // ticks normally.
        if (level.f_46443_ || !(entity instanceof Player player)) return;
        // A false answer cancels the tick; a true answer lets the vanilla tick run.
        if (!GoldenBookPassives.shouldTickInventoryBook(player, (ItemStack) (Object) this)) {
            ci.cancel();
        }
    }
}
