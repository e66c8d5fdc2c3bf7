/*
 * Draws the item as two baked inventory models: a base lit by the incoming light, then a glow
 * drawn at LightTexture.FULL_BRIGHT so it stays bright in the dark. Each model is skipped on its
 * own when its lookup returns the missing-model placeholder.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class MyriadTesseractItemRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ModelResourceLocation BASE = model("myriad_tesseract_base");
    private static final ModelResourceLocation GLOW = model("myriad_tesseract_glow");

    public MyriadTesseractItemRenderer() {
        // The dispatcher and model set come from the client instance, so this renderer can only be
        // built once the client exists.
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(
            ItemStack stack,
            ItemDisplayContext context,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        renderModel(BASE, stack, pose, buffers, light, overlay);
        // The glow is drawn after the base into the same buffers, with only its light value
        // changed.
        renderModel(GLOW, stack, pose, buffers, LightTexture.FULL_BRIGHT, overlay);
    }

    /**
     * The pose is not pushed or popped here because nothing changes it; each pass and render type
     * draws the same model at the same pose.
     */
    private static void renderModel(
            ModelResourceLocation location,
            ItemStack stack,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel model = minecraft.m_91304_().m_119422_(location);
        // Matching the missing-model placeholder means the location is unregistered, so nothing is
        // drawn.
        if (model == minecraft.m_91304_().m_119409_()) {
            return;
        }
        ItemRenderer renderer = minecraft.m_91291_();
        for (BakedModel pass : model.getRenderPasses(stack, false)) {
            for (RenderType type : pass.getRenderTypes(stack, false)) {
                renderer.m_115189_(
                        pass,
                        stack,
                        light,
                        overlay,
                        pose,
                        ItemRenderer.m_115222_(buffers, type, false, stack.m_41790_()));
            }
        }
    }

    /**
     * Both models use the inventory variant in the goeticlegacy namespace.
     */
    private static ModelResourceLocation model(String name) {
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", name), "inventory");
    }
}
