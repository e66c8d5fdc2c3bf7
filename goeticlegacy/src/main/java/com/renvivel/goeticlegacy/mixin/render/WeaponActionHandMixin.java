/*
 * Lets WeaponActionHands take over first-person hand rendering at two levels. At the head of
 * renderHandsWithItems it may draw both hands, and at the head of each renderArmWithItem it may
 * draw one arm. In both cases a true result cancels the vanilla method, and false leaves vanilla
 * to draw as usual. Priority 2000 orders this mixin against other mixins on ItemInHandRenderer.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.visual.action.WeaponActionHands;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemInHandRenderer.class, priority = 2000)
public abstract class WeaponActionHandMixin {
    @Inject(method = "renderHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hands(float partialTick, PoseStack poseStack,
            MultiBufferSource.BufferSource bufferSource, LocalPlayer player, int packedLight,
            CallbackInfo ci) {
        // Only the player, pose stack, buffer source and light are forwarded; partialTick is not.
        // A true result cancels the whole vanilla pass, including the per-arm calls vanilla makes
        // from it.
        if (WeaponActionHands.renderHands(
                player, poseStack, bufferSource, packedLight)) {
            ci.cancel();
        }
    }

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void goeticlegacy$hand(AbstractClientPlayer player, float partialTick, float xRot,
            InteractionHand hand, float swingProgress, ItemStack stack, float equippedProgress,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            CallbackInfo ci) {
        // The per-arm hook forwards every argument except xRot, and a true result replaces
        // vanilla's drawing of that arm only.
        if (WeaponActionHands.renderHand(player, partialTick, hand,
                swingProgress, stack, equippedProgress, poseStack, bufferSource,
                packedLight)) {
            ci.cancel();
        }
    }
}
