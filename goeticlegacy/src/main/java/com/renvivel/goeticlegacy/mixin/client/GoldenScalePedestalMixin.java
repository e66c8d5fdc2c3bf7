/*
 * Lets GoldenScaleVisual take over the rendering of the offering in Goety's PedestalRenderer,
 * using the same rolling-item path as the altar hook. The hook targets the lambda inside render by
 * its full descriptor, with remapping turned off. require and allow of 1 make the mixin fail
 * unless that lambda is matched exactly once.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.client.render.block.PedestalRenderer;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScaleVisual;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PedestalRenderer.class, remap = false)
public abstract class GoldenScalePedestalMixin {
    @Inject(method = "lambda$render$0(Lcom/mojang/blaze3d/vertex/PoseStack;FIILnet/minecraft/client/renderer/MultiBufferSource;Lcom/Polarice3/Goety/common/blocks/entities/PedestalBlockEntity;Lnet/minecraftforge/items/ItemStackHandler;)V",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private static void goeticlegacy$tossOffering(PoseStack pose, float partialTick, int light, int overlay,
                                                  MultiBufferSource buffers, PedestalBlockEntity pedestal,
                                                  ItemStackHandler handler, CallbackInfo ci) {
        // Passes slot 0 with the flag set to false, which tells the pedestal apart from the altar.
        // A true result from renderRollingItem skips the default rendering.
        if (GoldenScaleVisual.renderRollingItem(pedestal, handler.getStackInSlot(0), false, partialTick, pose, buffers, light, overlay)) {
            ci.cancel();
        }
    }
}
