/*
 * Intercepts the entity-event dispatch inside ClientPacketListener.handleEntityEvent for living
 * entities. Status 3 is reported to VoidDeathVisuals.confirm and then still handled normally.
 * Status 60 is dropped entirely once VoidDeathVisuals.latched says so for that entity.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.client.visual.voidmark.VoidDeathVisuals;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
public abstract class VoidDeathEventMixin {
    @WrapOperation(
            method = "handleEntityEvent",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;handleEntityEvent(B)V"
            )
    )
    private void goeticlegacy$voidDeath(Entity entity, byte status, Operation<Void> original) {
        if (entity instanceof LivingEntity living) {
            // Confirm runs before the vanilla handler, and status 3 still falls through to
            // original.call.
            if (status == 3) VoidDeathVisuals.confirm(living);
            // Returning here skips original.call, so vanilla never handles status 60 for a latched
            // entity.
            if (status == 60 && VoidDeathVisuals.latched(living)) return;
        }
        original.call(entity, status);
    }
}
