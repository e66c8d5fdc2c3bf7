/*
 * Keeps CallFocus from acting on entities that CoreGuards marks. In call, a marked summon is
 * replaced by null and the stack's Summoned key is handed to m_41749_, so the focus behaves as if
 * nothing were bound. Left-clicking a marked entity returns true before CallFocus's own handling
 * can run.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.CallFocus;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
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

    /**
     * require = 1 makes mixin application fail if the getSummon call inside call is not found. The
     * replacement happens only for a non-null marked summon; a null result passes through
     * unchanged.
     */
    @ModifyExpressionValue(method = "call", require = 1, remap = false,
            at = @At(value = "INVOKE", target = "Lcom/Polarice3/Goety/common/items/magic/CallFocus;getSummon(Lnet/minecraft/nbt/CompoundTag;)Lnet/minecraft/world/entity/LivingEntity;"))
    private static LivingEntity core$filter(LivingEntity summon, ServerPlayer player, ItemStack stack) {
        if (summon != null && CoreGuards.marked(summon)) {
            stack.m_41749_("Summoned");
            return null;
        }
        return summon;
    }

    /**
     * Returning true at HEAD cancels CallFocus's own left-click logic for marked entities, so they
     * are never selected by it.
     */
    @Inject(method = "onLeftClickEntity", require = 1, remap = false,
            at = @At("HEAD"), cancellable = true)
    private void core$select(ItemStack stack, Player player, Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (CoreGuards.marked(entity)) {
            cir.setReturnValue(true);
        }
    }
}
