/*
 * Draws the lantern item in two passes over the same pose stack. The first pass draws a baked 3D
 * item model fetched by ModelResourceLocation. The second draws a glow model built from a model
 * layer, using an additive glow render type with its own texture. The base pass walks every render
 * pass and render type of the baked model and is skipped when the lookup gives null or the
 * m_119409_() result. The glow pass has no such check and runs on every call, so the glow still
 * appears when the base model is absent.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.NeroticLanternModel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class CursedMetalLanternItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/cursed_metal_lantern_glow.png");

    private static final ModelResourceLocation BASE_3D_MODEL = new ModelResourceLocation(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_3d"), "inventory");

    /**
     * This is built once in the constructor from the layer found in the modelSet passed in. Every
     * draw by this instance reuses it.
     */
    private final NeroticLanternModel<?> glowModel;

    public CursedMetalLanternItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.glowModel = new NeroticLanternModel<>(modelSet.m_171103_(ModModelLayers.NEROTIC_LANTERN_GLOW));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext transformType, PoseStack poseStack,
                             MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();

        // 1. Base pass: the 3D item model
        BakedModel base = mc.m_91304_().m_119422_(BASE_3D_MODEL);
        // Both a null lookup and the m_119409_() result skip only this block. The glow pass below
        // still runs.
        if (base != null && base != mc.m_91304_().m_119409_()) {
            poseStack.m_85836_();
            // Each pass can supply several render types. Every pairing is drawn separately with
            // the same light, overlay and pose.
            List<BakedModel> passes = base.getRenderPasses(stack, false);
            for (BakedModel pass : passes) {
                for (RenderType renderType : pass.getRenderTypes(stack, false)) {
                    itemRenderer.m_115189_(pass, stack, light, overlay, poseStack,
                            ItemRenderer.m_115222_(buffers, renderType, false, stack.m_41790_()));
                }
            }
            poseStack.m_85849_();
        }

        // 2. Additive Glow Pass
        poseStack.m_85836_();
        // The glow texture reaches the draw only through this render type, so changing GLOW_TEX
        // affects this pass and not the base model.
        VertexConsumer glowVC = buffers.m_6299_(ModRenderTypes.glowEyesAdditive(GLOW_TEX));
        // The colour is white with alpha 0.8. The light argument is fixed at 15728640 instead of
        // light, and overlay is fixed too, so the glow ignores the light and overlay passed to
        // this method.
        glowModel.m_7695_(poseStack, glowVC, 15728640, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 0.8f);
        poseStack.m_85849_();
    }
}
