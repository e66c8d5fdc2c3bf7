/*
 * Gives the magic circle entity a renderer that draws nothing: the render pass is empty and no
 * texture is supplied.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.prefab.entity.MagicCircleEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class MagicCircleEntityRenderer
        extends EntityRenderer<MagicCircleEntity> {
    public MagicCircleEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * There is no super call either, so none of the base renderer's own drawing happens for this
     * entity.
     */
    @Override
    public void m_7392_(
            MagicCircleEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
    }

    @Override
    public ResourceLocation m_5478_(MagicCircleEntity entity) {
        // Null is returned because no draw path here asks for a texture.
        return null;
    }
}
