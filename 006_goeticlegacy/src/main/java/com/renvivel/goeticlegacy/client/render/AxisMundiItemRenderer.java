/*
 * Draws an item as two baked models stacked in one call: first a base model lit by the light
 * passed in, then a glow model drawn with a fixed light value. Both models are named by a
 * ModelResourceLocation in the goeticlegacy namespace with the inventory variant. Each one goes
 * through renderModel, which walks the model's render passes and render types and hands each
 * pairing to the item renderer.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class AxisMundiItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Both locations are built once when the class loads. The baked model itself is looked up
     * again on every draw inside renderModel.
     */
    private static final ModelResourceLocation BASE = model("axis_mundi_base");
    private static final ModelResourceLocation GLOW = model("axis_mundi_glow");

    public AxisMundiItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        renderModel(BASE, stack, poseStack, buffer, packedLight, packedOverlay);
        // This pass is drawn after the base, over it. It passes 15728880 where the base passes
        // packedLight, so the glow layer does not follow the light given to this renderer.
        renderModel(GLOW, stack, poseStack, buffer, 15728880, packedOverlay);
    }

    private static void renderModel(ModelResourceLocation model, ItemStack stack, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        BakedModel bakedModel = minecraft.m_91304_().m_119422_(model);
        // If the lookup returns the same object as m_119409_(), this layer is skipped and nothing
        // is drawn for it. The other layer still goes through its own lookup.
        if (bakedModel == minecraft.m_91304_().m_119409_()) {
            return;
        }

        ItemRenderer itemRenderer = minecraft.m_91291_();
        for (BakedModel pass : bakedModel.getRenderPasses(stack, false)) {
            for (RenderType renderType : pass.getRenderTypes(stack, false)) {
                itemRenderer.m_115189_(
                        pass,
                        stack,
                        packedLight,
                        packedOverlay,
                        poseStack,
                        ItemRenderer.m_115222_(buffer, renderType, false, stack.m_41790_()));
            }
        }
    }

    private static ModelResourceLocation model(String path) {
        // For example, the path axis_mundi_glow becomes goeticlegacy:axis_mundi_glow with the
        // variant inventory.
        return new ModelResourceLocation(ResourceLocation.fromNamespaceAndPath("goeticlegacy", path), "inventory");
    }
}
