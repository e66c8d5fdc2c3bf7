/*
 * Changes the reach used by GameRenderer.pick when GalesWakeCombat.owns the player. The
 * getEntityReach call is wrapped: instead of that value, the wrapper returns
 * GalesWakeCombatRules.reach, given the player's ENTITY_REACH attribute read through m_21133_ and
 * 0. For any other player the original call runs unchanged. remap = false on the target keeps
 * getEntityReach literal, because it is a Forge method.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombat;
import com.renvivel.goeticlegacy.common.item.wind.combat.GalesWakeCombatRules;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.common.ForgeMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GameRenderer.class)
public abstract class GalesWakePickMixin {
    @WrapOperation(method = "pick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;getEntityReach()D", remap = false))
    private double goeticlegacy$reach(LocalPlayer player, Operation<Double> original) {
        return GalesWakeCombat.owns(player)
                ? GalesWakeCombatRules.reach(player.m_21133_(ForgeMod.ENTITY_REACH.get()), 0)
                : original.call(player);
    }
}
