/*
 * Forwards every left click made with a CommandFocus or OrderFocus to StatueWandControl.select,
 * after the original handler has returned.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.CommandFocus;
import com.Polarice3.Goety.common.items.magic.OrderFocus;
import com.renvivel.goeticlegacy.common.entity.statue.StatueWandControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({CommandFocus.class, OrderFocus.class})
public abstract class StatueCommandFocusMixin {
    @Inject(method = "onLeftClickEntity",
            at = @At("RETURN"),
            remap = false,
            require = 1)
    private void statue$select(ItemStack wand, Player player, Entity target, CallbackInfoReturnable<Boolean> callback) {
        // The original return value is ignored, so select runs whether or not the focus accepted
        // the click. The last argument is always false here.
        StatueWandControl.select(wand, player, target, false);
    }
}
