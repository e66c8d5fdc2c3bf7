/*
 * Wraps Forge's onPlaceItemIntoWorld so that each placement goes through CoreHandles.nativeUse.
 * nativeUse receives the value of context.m_43722_(), the use context, and a supplier that runs
 * the original placement; its return value becomes the interaction result.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.entity.statue.core.CoreHandles;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.common.ForgeHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ForgeHooks.class)
public abstract class StatueCorePlacementMixin {
    /**
     * remap = false is needed because onPlaceItemIntoWorld is a Forge method name and is not
     * remapped.
     */
    @WrapMethod(method = "onPlaceItemIntoWorld", remap = false)
    private static InteractionResult core$afterNativePlacement(
            UseOnContext context,
            Operation<InteractionResult> original) {
        // Whether the original placement runs is left to nativeUse, through the supplier.
        return CoreHandles.nativeUse(context.m_43722_(), context, () -> original.call(context));
    }
}
