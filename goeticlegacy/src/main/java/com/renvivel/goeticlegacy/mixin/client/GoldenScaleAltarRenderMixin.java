/*
 * Lets GoldenScaleVisual take over the rendering of the altar's item in Goety's DarkAltarRenderer.
 * The hook targets the lambda inside render by its full descriptor, with remapping turned off
 * because the target class is Goety's. require and allow of 1 make the mixin fail unless that
 * lambda is matched exactly once.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.client.render.block.DarkAltarRenderer;
import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.dice.GoldenScaleVisual;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DarkAltarRenderer.class, remap = false)
public abstract class GoldenScaleAltarRenderMixin {
    @Inject(method = "lambda$render$0(Lcom/mojang/blaze3d/vertex/PoseStack;FIILnet/minecraft/client/renderer/MultiBufferSource;Lcom/Polarice3/Goety/common/blocks/entities/DarkAltarBlockEntity;Lnet/minecraftforge/items/ItemStackHandler;)V",
            at = @At("HEAD"), cancellable = true, require = 1, allow = 1)
    private static void goeticlegacy$tossMain(PoseStack pose, float partialTick, int light, int overlay,
                                              MultiBufferSource buffers, DarkAltarBlockEntity altar,
                                              ItemStackHandler handler, CallbackInfo ci) {
        // Slot 0 is passed with the flag set to true. When renderRollingItem returns true, the
        // lambda's own rendering is skipped.
        if (GoldenScaleVisual.renderRollingItem(altar, handler.getStackInSlot(0), true, partialTick, pose, buffers, light, overlay)) {
            ci.cancel();
        }
    }
}
