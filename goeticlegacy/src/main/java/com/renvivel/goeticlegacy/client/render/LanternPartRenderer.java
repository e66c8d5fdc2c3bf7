/*
 * Renders the two model parts of a lantern item through the item renderer, the solid body and its
 * glow. The body path also publishes the pose matrix to LanternSoulAnchors while
 * LanternHeldPhysics reports an owner. The glow path first offers FloatingLanternRenderer a chance
 * to draw a held soul glow, then falls back to additive drawing.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.visual.lantern.LanternHeldPhysics;
import com.renvivel.goeticlegacy.client.visual.lantern.soul.LanternSoulAnchors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the lantern body and glow models with the shared item renderer, publishing the body's current pose as soul
 * anchors when the lantern has an owner.
 */
final class LanternPartRenderer {

    private LanternPartRenderer() {
    }

    /**
     * Does nothing when the model is null or is the model manager's m_119409_() model.
     */
    static void renderBase(ModelResourceLocation modelLocation, ItemStack stack, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer itemRenderer = minecraft.m_91291_();
        BakedModel model = minecraft.m_91304_().m_119422_(modelLocation);
        if (model == null || model == minecraft.m_91304_().m_119409_()) {
            return;
        }

        LanternHeldPhysics.RenderContext pose = LanternHeldPhysics.currentPose();
        // Only the two lantern body models publish anchors, and they do so before drawing, using
        // the pose matrix as it is at entry.
        if (pose.owner() != null &&
                (modelLocation.m_135815_().equals("dark_alloy_lantern_body") ||
                        modelLocation.m_135815_().equals("cursed_metal_lantern_body"))) {
            LanternSoulAnchors.publish(pose.owner(), stack, pose.displayContext(), poseStack.m_85850_().m_252922_());
        }

        // Draws each render pass once for each render type that pass reports, choosing the buffer
        // per type.
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType renderType : pass.getRenderTypes(stack, false)) {
                itemRenderer.m_115189_(
                        pass,
                        stack,
                        light,
                        overlay,
                        poseStack,
                        ItemRenderer.m_115222_(buffers, renderType, false, stack.m_41790_()));
            }
        }
    }

    /**
     * Unlike renderBase, takes no light parameter: the fallback path uses a fixed light value.
     */
    static void renderGlow(ModelResourceLocation modelLocation, ItemStack stack, PoseStack poseStack,
            MultiBufferSource buffers, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        ItemRenderer itemRenderer = minecraft.m_91291_();
        BakedModel model = minecraft.m_91304_().m_119422_(modelLocation);
        if (model == null || model == minecraft.m_91304_().m_119409_()) {
            return;
        }

        LanternHeldPhysics.RenderContext pose = LanternHeldPhysics.currentPose();
        String path = modelLocation.m_135815_();
        // If drawHeldSoulGlow returns true it has drawn the glow itself, and the default glow is
        // skipped. A "dark_" prefix selects the dark variant.
        if (pose.owner() != null && (path.equals("dark_alloy_lantern_body_glow") ||
                path.equals("cursed_metal_lantern_body_glow")) &&
                FloatingLanternRenderer.drawHeldSoulGlow(path.startsWith("dark_"), stack, poseStack, pose.owner(), buffers)) {
            return;
        }

        // All passes share one additive glow buffer over the block atlas, ignoring their own
        // render types.
        VertexConsumer glow = buffers.m_6299_(ModRenderTypes.glowEyesAdditive(TextureAtlas.f_118259_));
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            itemRenderer.m_115189_(pass, stack, 15728640, overlay, poseStack, glow);
        }
    }
}
