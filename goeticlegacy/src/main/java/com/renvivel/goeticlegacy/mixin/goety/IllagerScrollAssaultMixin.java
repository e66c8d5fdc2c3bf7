/*
 * Wraps the SEHelper.getRestPeriod call inside IllagerSpawner.tick. For players that
 * IllagerScrollEffects protects, the rest period it reports is raised to at least 1. With require
 * = 1, Mixin fails if the call is not found.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.events.IllagerSpawner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.IllagerScrollEffects;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(IllagerSpawner.class)
public abstract class IllagerScrollAssaultMixin {
    @WrapOperation(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/utils/SEHelper;getRestPeriod(Lnet/minecraft/world/entity/player/Player;)I"
            ),
            remap = false,
            require = 1
    )
    private int goeticLegacy$protectedPlayerRest(Player player, Operation<Integer> original) {
        int previous = original.call(player);
        // The original value is always computed first. For a protected player, 0 becomes 1 while
        // 40 stays 40. Unprotected players get the original value.
        return IllagerScrollEffects.protectsFromAssault(player)
                ? Math.max(1, previous)
                : previous;
    }
}
