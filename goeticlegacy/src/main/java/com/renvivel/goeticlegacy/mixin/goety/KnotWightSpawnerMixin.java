/*
 * Wraps the summonWight calls in WightSpawner.tick so that KnotScrollEffects can stop a wight
 * being summoned for a given player. require = 3 with allow = 3 means Mixin fails unless exactly
 * three such calls are matched.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.events.WightSpawner;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.KnotScrollEffects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = WightSpawner.class, remap = false)
public abstract class KnotWightSpawnerMixin {
    @SuppressWarnings("target")
    @WrapOperation(method = "tick(Lnet/minecraft/server/level/ServerLevel;)I", at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/events/WightSpawner;summonWight(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/player/Player;I)Z"), require = 3, allow = 3)
    private boolean goeticlegacy$protectPursuit(
            ServerLevel level,
            Player player,
            int soulPercent,
            Operation<Boolean> original
    ) {
        // Short-circuits: when blocksPursuit is true, the original summonWight is never called and
        // false is reported. Otherwise the original call runs and its result passes through.
        return !KnotScrollEffects.blocksPursuit(player) &&
                original.call(level, player, soulPercent);
    }
}
