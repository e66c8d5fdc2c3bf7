/*
 * Draws the dark alloy lantern item in two layers: a baked base model fetched by name from the
 * model manager, then a glow model built from the NEROTIC_LANTERN_GLOW layer and drawn with a
 * fixed glow texture. The base layer is optional, but the glow layer is emitted on every call and
 * always after the base. This ordering puts the glow over whatever the base drew.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.model.NeroticLanternModel;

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

/**
 * <p>暗合金灯笼物品双模型渲染器:</p>
 * <ul>
 *   <li>基础层: 从模型管理器取自定义模型 ModelResourceLocation("dark_alloy_lantern_3d"),
 *       找不到时跳过。</li>
 *   <li>光源层: 复用 {@link #glowModel}(NeroticLanternModel),
 *       用 {@link ModRenderTypes#glowEyesAdditive} 走 ADDITIVE blend。</li>
 * </ul>
 */
public class DarkAlloyLanternItemRenderer extends BlockEntityWithoutLevelRenderer {

    private static final ResourceLocation GLOW_TEX =
        ResourceLocation.fromNamespaceAndPath("goeticlegacy",
            "textures/item/3d/dark_alloy_lantern_glow.png");
    private static final ModelResourceLocation BASE_3D_MODEL = new ModelResourceLocation(
        ResourceLocation.fromNamespaceAndPath("goeticlegacy", "dark_alloy_lantern_3d"), "inventory");

    /**
     * Built once in the constructor and reused for every stack this renderer draws, so no model
     * parts are rebuilt per frame.
     */
    private final NeroticLanternModel<?> glowModel;

    public DarkAlloyLanternItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.glowModel = new NeroticLanternModel<>(
            modelSet.m_171103_(ModModelLayers.NEROTIC_LANTERN_GLOW));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext,
                          PoseStack poseStack, MultiBufferSource buffer,
                          int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();

        // === 渲染自定义底座模型 ===
        BakedModel baseModel = mc.m_91304_().m_119422_(BASE_3D_MODEL);
        // The base model is drawn only when the lookup returns non-null and differs from the
        // manager's m_119409_() model. A lookup that yields that model draws no base layer, and
        // the glow layer still follows.
        if (baseModel != null && baseModel != mc.m_91304_().m_119409_()) {
            poseStack.m_85836_();
            // Each render pass is drawn once for each of its render types, and each draw gets a
            // buffer obtained for that type. The flag from stack.m_41790_() is passed through to
            // that buffer lookup.
            for (BakedModel pass : baseModel.getRenderPasses(stack, false)) {
                for (RenderType renderType : pass.getRenderTypes(stack, false)) {
                    itemRenderer.m_115189_(pass, stack, light, overlay, poseStack,
                        ItemRenderer.m_115222_(buffer, renderType, false, stack.m_41790_()));
                }
            }
            poseStack.m_85849_();
        }

        // === 渲染光源层(ADDITIVE)===
        poseStack.m_85836_();
        VertexConsumer glowVC = buffer.m_6299_(ModRenderTypes.glowEyesAdditive(GLOW_TEX));
        // Uses a fixed light constant instead of the incoming light, so the glow does not dim with
        // scene lighting. It is tinted white at 0.8 alpha.
        this.glowModel.m_7695_(poseStack, glowVC, 15728640, OverlayTexture.f_118083_,
            1.0f, 1.0f, 1.0f, 0.8f);
        poseStack.m_85849_();
    }
}
