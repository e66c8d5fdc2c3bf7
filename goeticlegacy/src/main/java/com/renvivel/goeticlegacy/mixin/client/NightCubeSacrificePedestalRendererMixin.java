/*
 * Skips the whole Goety pedestal render when NightCubeSacrificeVisuals.hidesStaleOffering reports
 * true for the pedestal's block position and the item in slot 0.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.Polarice3.Goety.client.render.block.PedestalRenderer;
import com.Polarice3.Goety.common.blocks.entities.PedestalBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.nightcube.NightCubeSacrificeVisuals;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PedestalRenderer.class, remap = false)
public abstract class NightCubeSacrificePedestalRendererMixin {
    @Inject(method = "render(Lcom/Polarice3/Goety/common/blocks/entities/PedestalBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hideStale(PedestalBlockEntity pedestal, float partialTick, PoseStack matrix,
                                        MultiBufferSource source, int light, int overlay, CallbackInfo callback) {
        // If the handler is absent, the check gets ItemStack.f_41583_ instead of failing, so
        // hidesStaleOffering always receives a stack.
        ItemStack item = pedestal.itemStackHandler.map(handler -> handler.getStackInSlot(0)).orElse(ItemStack.f_41583_);
        // Cancelling at HEAD hides everything the pedestal renderer would draw, not only the item.
        if (NightCubeSacrificeVisuals.hidesStaleOffering(pedestal.m_58899_(), item)) callback.cancel();
    }
}
