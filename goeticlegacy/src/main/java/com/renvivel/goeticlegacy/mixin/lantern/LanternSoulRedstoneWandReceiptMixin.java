/*
 * Runs RedstoneGolem.tryKill inside a RedstoneControlScope from LanternSoulCaptureService. The
 * scope gets the golem, the player only if it is a ServerPlayer and otherwise null, and false.
 * completed() marks the scope only when the original returns normally, while try-with-resources
 * closes it in every case.
 */
package com.renvivel.goeticlegacy.mixin.lantern;

import com.Polarice3.Goety.common.entities.ally.golem.RedstoneGolem;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulCaptureService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RedstoneGolem.class)
public abstract class LanternSoulRedstoneWandReceiptMixin {
    @WrapMethod(method = "tryKill(Lnet/minecraft/world/entity/player/Player;)V",
            remap = false, require = 1)
    private void goeticlegacy$redstoneTryKill(Player player, Operation<Void> original) {
        try (LanternSoulCaptureService.RedstoneControlScope receipt =
                     LanternSoulCaptureService.redstoneControl(
                             player instanceof ServerPlayer serverPlayer ? serverPlayer : null,
                             (Entity) (Object) this, false)) {
            // If the original throws, completed is skipped but close still runs.
            original.call(player);
            receipt.completed();
        }
    }
}
