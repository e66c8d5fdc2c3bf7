/*
 * Keeps TroopFocus from treating CoreGuards-marked entities as owned. Both getOwner lookups inside
 * call report no owner for a marked entity. Left-clicking a marked entity returns true before
 * TroopFocus's own handling.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.TroopFocus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TroopFocus.class)
public abstract class CoreTroopFocusMixin {

    /**
     * require = 2 fails mixin application unless both getOwner invocations in call are wrapped.
     * Unmarked entities still go through the original lookup.
     */
    @WrapOperation(method = "call", require = 2, remap = false,
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/utils/MobUtil;getOwner(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/LivingEntity;"))
    private static LivingEntity core$owner(Entity entity, Operation<LivingEntity> original) {
        return CoreGuards.marked(entity) ? null : original.call(entity);
    }

    /**
     * Returning true at HEAD cancels TroopFocus's own left-click logic for marked entities.
     */
    @Inject(method = "onLeftClickEntity", require = 1, remap = false,
            at = @At("HEAD"), cancellable = true)
    private void core$select(ItemStack stack, Player player, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (CoreGuards.marked(entity)) {
            cir.setReturnValue(true);
        }
    }
}
