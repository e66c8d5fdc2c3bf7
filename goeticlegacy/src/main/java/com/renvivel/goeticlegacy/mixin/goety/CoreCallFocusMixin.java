/*
 * Stops CallFocus from acting on entities that CoreGuards.marked accepts or that are
 * SageArcaneTowerNodeEntity instances. In call, the summon returned by getSummon is replaced with
 * null for such entities, after stack.m_41749_ is given the "Summoned" key. In onLeftClickEntity,
 * such a target makes the method return true at HEAD, so the original handler never runs.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.CallFocus;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.common.entity.sage.tower.SageArcaneTowerNodeEntity;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreGuards;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CallFocus.class)
public abstract class CoreCallFocusMixin {
    @ModifyExpressionValue(method = "call", at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/items/magic/CallFocus;getSummon(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/entity/LivingEntity;"), remap = false, require = 1)
    private static LivingEntity core$filter(
            LivingEntity entity,
            ServerPlayer player,
            ItemStack stack) {
        // A null summon passes straight through, because both checks need an entity.
        if (entity != null && (CoreGuards.marked(entity)
                || entity instanceof SageArcaneTowerNodeEntity)) {
            // The "Summoned" key is handled on the stack before null is returned, and the rest of
            // call receives null for this summon.
            stack.m_41749_("Summoned");
            return null;
        }

        return entity;
    }

    @Inject(method = "onLeftClickEntity", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
    private void core$select(ItemStack stack, Player player, Entity target, CallbackInfoReturnable<Boolean> ci) {
        // Any other target falls through to the original onLeftClickEntity.
        if (CoreGuards.marked(target)
                || target instanceof SageArcaneTowerNodeEntity) ci.setReturnValue(true);
    }
}
