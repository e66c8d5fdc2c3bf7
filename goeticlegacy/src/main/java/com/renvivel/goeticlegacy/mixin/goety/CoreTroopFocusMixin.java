/*
 * Hides CoreGuards-marked entities and SageArcaneTowerNodeEntity instances from TroopFocus. Both
 * MobUtil.getOwner calls inside call (require = 2) report no owner for them, while other entities
 * get the real owner. Left-clicking such a target returns true at HEAD and skips the original
 * handler.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.TroopFocus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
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
    @WrapOperation(method = "call", at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/utils/MobUtil;getOwner(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/LivingEntity;"), remap = false, require = 2)
    private static LivingEntity core$owner(
            Entity entity,
            Operation<LivingEntity> original) {
        // For these entities the real getOwner is never called, so whatever owner they have is
        // invisible to call.
        return CoreGuards.marked(entity) || entity instanceof SageArcaneTowerNodeEntity
                ? null
                : original.call(entity);
    }

    @Inject(method = "onLeftClickEntity", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void core$select(ItemStack stack, Player player, Entity target, CallbackInfoReturnable<Boolean> ci) {
        // Same target test as the owner wrapper, applied before any of the original left-click
        // logic.
        if (CoreGuards.marked(target)
                || target instanceof SageArcaneTowerNodeEntity) ci.setReturnValue(true);
    }
}
