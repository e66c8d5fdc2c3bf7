package com.renvivel.goeticlegacy.mixin.goety;

import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Goety's {@code SoulUsingItemHandler.get} throws for stacks whose item handler capability is not a
 * {@link SoulUsingItemHandler}. Return a handler over an empty stack for those instead.
 */
@Mixin(SoulUsingItemHandler.class)
public class SoulUsingItemHandlerFallbackMixin {
    @Inject(method = "get", at = @At("HEAD"), cancellable = true, remap = false)
    private static void goeticlegacy$returnEmptyInsteadOfThrowing(ItemStack stack,
                                                                  CallbackInfoReturnable<SoulUsingItemHandler> cir) {
        // Empty stacks skip the capability lookup and take the fallback with a null handler.
        IItemHandler handler = stack.m_41619_() ? null : stack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // Only a genuine SoulUsingItemHandler lets the original get run.
        if (handler instanceof SoulUsingItemHandler) return; // real wand: the original path is safe
        // A fresh handler over a new empty stack; nothing written to it reaches the stack passed
        // in.
        cir.setReturnValue(new SoulUsingItemHandler(new ItemStack(Items.f_41852_)));
    }
}
