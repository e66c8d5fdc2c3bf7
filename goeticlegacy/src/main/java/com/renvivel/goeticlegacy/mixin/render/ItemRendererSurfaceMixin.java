/*
 * Draws overlay surfaces on top of specific items after ItemRenderer.render finishes, reusing that
 * call's stack, display context, model and pose stack. For each handled item it brackets the work
 * in m_85836_ and m_85849_. Inside that bracket it applies ForgeHooksClient.handleCameraTransforms
 * to the caller's poseStack and offsets by -0.5 on each axis. It then passes the model returned by
 * that hook, plus the matrix from m_85850_().m_252922_(), to the item's overlay renderer.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.item.DoomBottleSurfaceRenderer;
import com.renvivel.goeticlegacy.client.render.FocusSurfaceOverlayRenderer;
import com.renvivel.goeticlegacy.registries.ModItems;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@OnlyIn(Dist.CLIENT)
@Mixin(ItemRenderer.class)
public abstract class ItemRendererSurfaceMixin {
    /**
     * After the item is rendered, draws the surface overlay for focus items and, outside the GUI,
     * for the doom bottle, using the camera-transformed model.
     */
    @Inject(method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V", at = @At("TAIL"))
    private void goeticlegacy$renderPersonalCourtSurface(ItemStack stack, ItemDisplayContext transformType,
            boolean applyLeftHandTransform, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight,
            int packedOverlay, BakedModel model, CallbackInfo ci) {
        // Focus, mirror ore and nebula ore share FocusSurfaceOverlayRenderer in every display
        // context, the GUI included. They also receive the buffer source, light and overlay
        // values, and the early return keeps them out of the doom bottle branch.
        if (stack.m_150930_(ModItems.PERSONAL_COURT_FOCUS.get())
                || stack.m_150930_(ModItems.MIRROR_ORE.get())
                || stack.m_150930_(ModItems.NEBULA_ORE.get())) {
            // The paired m_85836_ and m_85849_ bracket the camera transform and offset applied
            // inside this branch.
            poseStack.m_85836_();
            // Apply the display transform, then shift from block-centered space to the model's [0,1] space.
            BakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(
                    poseStack, model, transformType, applyLeftHandTransform);
            poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
            FocusSurfaceOverlayRenderer.renderOverlay(
                    stack,
                    transformType,
                    transformedModel,
                    poseStack.m_85850_().m_252922_(),
                    multiBufferSource,
                    packedLight,
                    packedOverlay);
            poseStack.m_85849_();
            return;
        }

        // Doom bottle surface is drawn everywhere except in the GUI.
        if (stack.m_150930_(ModItems.DOOM_BOTTLE.get())
                && transformType != ItemDisplayContext.GUI) {
            poseStack.m_85836_();
            // Same transform sequence as above, but the doom bottle renderer gets only the stack,
            // context, model and matrix, with no buffer source, light or overlay values.
            BakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(
                    poseStack, model, transformType, applyLeftHandTransform);
            poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
            DoomBottleSurfaceRenderer.renderOverlay(
                    stack,
                    transformType,
                    transformedModel,
                    poseStack.m_85850_().m_252922_());
            poseStack.m_85849_();
        }
    }
}
