/*
 * Draws an item in two layers. First comes a baked 3D model looked up under the "inventory"
 * variant and drawn through the item renderer. On top goes an entity model using an additive glow
 * render type, baked once at construction from the given model set.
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

public class NeroticLanternItemRenderer extends BlockEntityWithoutLevelRenderer {

    private final NeroticLanternModel<?> glowModel;

    private static final ResourceLocation GLOW_TEX = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/item/3d/cursed_metal_lantern_glow.png");

    private static final ModelResourceLocation BASE_3D_MODEL = new ModelResourceLocation(
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nerotic_lantern_3d"), "inventory");

    public NeroticLanternItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
        this.glowModel = new NeroticLanternModel<>(
                modelSet.m_171103_(ModModelLayers.NEROTIC_LANTERN_GLOW));
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack ps,
                             MultiBufferSource buf, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer ir = mc.m_91291_();

        // Skipped when the lookup gives null or the missing model; only the glow layer draws then.
        BakedModel base = mc.m_91304_().m_119422_(BASE_3D_MODEL);
        if (base != null && base != mc.m_91304_().m_119409_()) {
            ps.m_85836_();
            // Each pass is drawn once per reported render type, each time with that type's own
            // buffer.
            for (BakedModel p : base.getRenderPasses(stack, false)) {
                for (RenderType rt : p.getRenderTypes(stack, false)) {
                    ir.m_115189_(p, stack, light, overlay, ps,
                            ItemRenderer.m_115222_(buf, rt, false, stack.m_41790_()));
                }
            }
            ps.m_85849_();
        }

        ps.m_85836_();
        VertexConsumer glowVC = buf.m_6299_(ModRenderTypes.glowEyesAdditive(GLOW_TEX));
        // 0x00F00000 packs sky light 15 with block light 0. The fixed overlay constant replaces
        // the incoming overlay, and alpha 0.8 dims the additive glow.
        glowModel.m_7695_(ps, glowVC, 0x00F00000,
                OverlayTexture.f_118083_,
                1.0f, 1.0f, 1.0f, 0.8f);
        ps.m_85849_();
    }
}
