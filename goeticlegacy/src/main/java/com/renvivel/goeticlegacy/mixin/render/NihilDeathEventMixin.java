/*
 * Filters entity events on the client before they reach Entity.handleEntityEvent. For a living
 * entity, event 3 is reported to NihilDeathVisuals.confirm, and event 60 is dropped when
 * NihilDeathVisuals.latched returns true. Every other event, and every non-living entity, passes
 * through.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilDeathVisuals;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
public abstract class NihilDeathEventMixin {
    @WrapOperation(method = "handleEntityEvent", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Entity;handleEntityEvent(B)V"))
    private void goeticlegacy$voidDeath(Entity entity, byte event,
                                        Operation<Void> original) {
        if (entity instanceof LivingEntity living) {
            // Event 3 is still forwarded after confirm; only event 60 can be swallowed.
            if (event == 3) NihilDeathVisuals.confirm(living);
            if (event == 60 && NihilDeathVisuals.latched(living)) return;
        }
        original.call(entity, event);
    }
}
