/*
 * Wraps server-side entity ticking and entity adding so NightCubeSummonUtil can track which work
 * happens on behalf of which entity. Each tick and rideTick call runs inside a scope from
 * tickScope for that entity, and try-with-resources closes the scope even if the tick throws.
 * addEntity calls pass straight through unless a summon context is active or the entity is already
 * marked as night-cube summoned. In those cases the call is wrapped in a join attempt that is told
 * whether the add succeeded.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
public abstract class NightCubeEntityTickMixin {
    @WrapOperation(method = "tickNonPassenger", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;tick()V"))
    private void nightcube$delegateEntityTickWithProvenance(Entity entity, Operation<Void> original) {
        try (NightCubeSummonUtil.Scope ignored = NightCubeSummonUtil.tickScope(entity)) {
            original.call(entity);
        }
    }

    @WrapOperation(method = "tickPassenger", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;rideTick()V"))
    private void nightcube$delegateEntityRideTickWithProvenance(Entity entity, Operation<Void> original) {
        try (NightCubeSummonUtil.Scope ignored = NightCubeSummonUtil.tickScope(entity)) {
            original.call(entity);
        }
    }

    @WrapMethod(method = "addEntity")
    private boolean nightcube$observeJoinAttemptCompletion(Entity entity, Operation<Boolean> original) {
        if (!NightCubeSummonUtil.hasActiveSummonContext()
                && !NightCubeSummonUtil.isNightCubeSummoned(entity)) {
            return original.call(entity);
        }
        try (NightCubeSummonUtil.JoinAttempt<Entity> attempt = NightCubeSummonUtil.beginJoinAttempt(entity)) {
            boolean added = original.call(entity);
            // If the original call throws, complete is skipped, but the attempt is still closed.
            attempt.complete(added);
            return added;
        }
    }
}
