/*
 * Renders the lantern item in two passes, each isolated by its own pose push and pop. First, a
 * baked 3D model looked up by location is drawn through each of its render passes and render
 * types. Second, a separately built glow model is drawn into an additive glow render type at a
 * fixed light level with 0.8 alpha. The base pass is skipped when the lookup returns the model
 * manager's missing-model placeholder, but the glow pass always runs.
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

public class NeroticLanternItemRenderer extends BlockEntityWithoutLevelRenderer {
    
    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/3d/cursed_metal_lantern_glow.png");
    /**
     * The glow model is built once, in the constructor, from the NEROTIC_LANTERN_GLOW baked layer,
     * so that layer must already be registered in the model set.
     */
    private final NeroticLanternModel<?> glowModel;
    private static final ModelResourceLocation BASE_3D_MODEL = new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_3d"), "inventory");

    public NeroticLanternItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.glowModel = new NeroticLanternModel<>(modelSet.m_171103_(ModModelLayers.NEROTIC_LANTERN_GLOW));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();

        BakedModel base3dModel = mc.m_91304_().m_119422_(BASE_3D_MODEL);
        // Comparing against the manager's missing-model placeholder means an unregistered location
        // draws no base instead of the placeholder.
        if (base3dModel != null && base3dModel != mc.m_91304_().m_119409_()) {
            poseStack.m_85836_();
            List<BakedModel> passes = base3dModel.getRenderPasses(stack, false);
            for (BakedModel passModel : passes) {
                for (RenderType rt : passModel.getRenderTypes(stack, false)) {
                    // A vertex consumer is created for each render type, with the final argument
                    // taken from the stack.
                    VertexConsumer vc = ItemRenderer.m_115222_(buffers, rt, false, stack.m_41790_());
                    itemRenderer.m_115189_(passModel, stack, light, overlay, poseStack, vc);
                }
            }
            poseStack.m_85849_();
        }

        poseStack.m_85836_();
        VertexConsumer glowVC = buffers.m_6299_(ModRenderTypes.glowEyesAdditive(GLOW_TEX));
        // The glow uses a fixed packed light value instead of the incoming light, so its
        // brightness does not depend on its surroundings.
        int glowLight = 15728640;
        // White colour with 0.8 alpha lets the additive glow show the base through it.
        this.glowModel.m_7695_(poseStack, glowVC, glowLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.8F);
        poseStack.m_85849_();
    }
}
