/*
 * Records the pose transform an item model is about to be drawn with, for Gale's Wake items only.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeWeaponSocket;
import com.renvivel.goeticlegacy.common.item.wind.GalesWakeItem;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemRenderer.class)
public abstract class GalesWakeItemSocketMixin {
    @Inject(method = "renderModelLists", at = @At("HEAD"))
    private void goeticlegacy$captureBlade(BakedModel model, ItemStack stack, int light, int overlay,
        PoseStack pose, VertexConsumer vertices, CallbackInfo callback) {
        // Runs at the HEAD of renderModelLists, so the PoseStack passed on is the one the model's
        // quads will use. Other items are ignored, and rendering itself is never changed or
        // cancelled.
        if (stack.m_41720_() instanceof GalesWakeItem) GalesWakeWeaponSocket.captureCurrent(pose);
    }
}
