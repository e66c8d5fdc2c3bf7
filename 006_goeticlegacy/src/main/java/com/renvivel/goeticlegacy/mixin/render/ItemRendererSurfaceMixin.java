/*
 * Adds a surface overlay to three specific items (personal court focus, mirror ore, nebula ore)
 * wherever ItemRenderer.render draws them, in every display context. After the base model has been
 * rendered, it rebuilds the same camera transform on the pose stack. It then hands
 * FocusSurfaceOverlayRenderer the resulting matrix together with the original buffer, light and
 * overlay values.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;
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

/**
 * Hooks into ItemRenderer.render() to draw a surface overlay on the personal court
 * focus, mirror ore and nebula ore items.
 *
 * <p>Uses {@link FocusSurfaceOverlayRenderer} to draw the overlay.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mixin(ItemRenderer.class)
public abstract class ItemRendererSurfaceMixin {

    /**
     * TAIL placement means the overlay is written after the item model, so it layers on top of it.
     */
    @Inject(
        method = "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
        at = @At("TAIL")
    )
    private void goeticlegacy$renderPersonalCourtSurface(ItemStack stack,
                                                         ItemDisplayContext transformType,
                                                         boolean leftHand,
                                                         PoseStack poseStack,
                                                         MultiBufferSource buffer,
                                                         int packedLight,
                                                         int packedOverlay,
                                                         BakedModel model,
                                                         CallbackInfo ci) {
        if (stack.m_150930_(ModItems.PERSONAL_COURT_FOCUS.get()) ||
            stack.m_150930_(ModItems.MIRROR_ORE.get()) ||
            stack.m_150930_(ModItems.NEBULA_ORE.get())) {
            
            // Pushed here and popped at the end so the camera transform and translation apply only
            // to the overlay and do not leak into whatever the caller renders next; other items
            // leave the stack untouched.
            poseStack.m_85836_();
            
            // Apply the standard Forge camera transformations so the overlay 
            // lines up with the base item model.
            BakedModel transformedModel = ForgeHooksClient.handleCameraTransforms(
                poseStack, model, transformType, leftHand);
                
            // Shifts the model's 0 to 1 unit space by half a block so its centre sits on the
            // transformed origin.
            poseStack.m_252880_(-0.5f, -0.5f, -0.5f);
            
            FocusSurfaceOverlayRenderer.renderOverlay(stack, transformType, transformedModel, 
                poseStack.m_85850_().m_252922_(), buffer, packedLight, packedOverlay);
                
            // Must match the push above; an exception in renderOverlay would skip it and leave the
            // stack unbalanced.
            poseStack.m_85849_();
        }
    }
}
