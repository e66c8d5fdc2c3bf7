/*
 * Adds statue control to the DarkWand's entity left click, entity right click and block use. Left
 * clicks reach StatueWandControl only after the wand reports success. Right clicks get a chance to
 * claim the interaction before the wand looks up its spell. Afterwards, entity and block orders
 * may turn the wand's result into SUCCESS.
 */
package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.magic.DarkWand;
import com.llamalad7.mixinextras.sugar.Local;
import com.renvivel.goeticlegacy.common.entity.statue.StatueWandControl;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DarkWand.class)
public abstract class StatueWandControlMixin {
    /**
     * allowAttack is the first boolean local of onLeftClickEntity, captured at return. It is
     * forwarded only when the original returned true.
     */
    @Inject(method = "onLeftClickEntity",
            at = @At("RETURN"),
            remap = false,
            require = 1)
    private void statue$left(ItemStack wand, Player player, Entity entity,
                             CallbackInfoReturnable<Boolean> callback,
                             @Local(ordinal = 0) boolean allowAttack) {
        if (callback.getReturnValueZ()) {
            StatueWandControl.left(wand, player, entity, allowAttack);
        }
    }

    /**
     * Placed before the getSpell call. Setting a return value here cancels the rest of
     * interactLivingEntity, so the spell lookup never runs and the RETURN injection below is not
     * reached.
     */
    @Inject(method = "interactLivingEntity",
            at = @At(value = "INVOKE",
                    target = "Lcom/Polarice3/Goety/common/items/magic/DarkWand;getSpell(Lnet/minecraft/world/item/ItemStack;)Lcom/Polarice3/Goety/api/magic/ISpell;",
                    remap = false),
            cancellable = true,
            require = 1)
    private void statue$right(ItemStack wand, Player player, LivingEntity entity,
                              InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback) {
        // click with argument 1 is tried only when the wand holds no entity order for this entity.
        if (!StatueWandControl.hasEntityOrder(wand, player, entity)
                && StatueWandControl.click(player, entity, 1)) {
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    @Inject(method = "interactLivingEntity",
            at = @At("RETURN"),
            cancellable = true,
            require = 1)
    private void statue$entityOrder(ItemStack wand, Player player, LivingEntity entity,
                                    InteractionHand hand, CallbackInfoReturnable<InteractionResult> callback) {
        // The boolean taken from the original result is passed along, and a true answer from
        // entityOrder forces SUCCESS.
        if (StatueWandControl.entityOrder(wand, player, entity, callback.getReturnValue().m_19077_())) {
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }

    @Inject(method = "useOn",
            at = @At("RETURN"),
            cancellable = true,
            require = 1)
    private void statue$blockOrder(UseOnContext context, CallbackInfoReturnable<InteractionResult> callback) {
        // Block use follows the same pattern: blockOrder sees the original result's boolean and
        // can replace the result with SUCCESS.
        if (StatueWandControl.blockOrder(context, callback.getReturnValue().m_19077_())) {
            callback.setReturnValue(InteractionResult.SUCCESS);
        }
    }
}
