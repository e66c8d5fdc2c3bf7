/*
 * Gives GalesWakeFirstPersonRenderer the first chance to draw the first-person hands. If its
 * render returns true, vanilla renderHandsWithItems is cancelled for that frame; if it returns
 * false, vanilla drawing proceeds unchanged.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeFirstPersonRenderer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandRenderer.class, priority = 2000)
public abstract class ItemInHandGalesWakeMixin {
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hands(float partialTick, PoseStack pose,
        MultiBufferSource.BufferSource buffers, LocalPlayer player, int packedLight, CallbackInfo callback) {
        if (GalesWakeFirstPersonRenderer.render(player, pose, buffers, packedLight)) {
            callback.cancel();
        }
    }
}
