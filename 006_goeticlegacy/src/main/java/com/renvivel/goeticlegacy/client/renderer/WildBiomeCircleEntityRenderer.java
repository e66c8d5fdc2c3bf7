package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.WildBiomeCircleEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the wild biome circle entity whose render method is empty and whose texture is
 * null.
 */
public class WildBiomeCircleEntityRenderer extends EntityRenderer<WildBiomeCircleEntity> {
    public WildBiomeCircleEntityRenderer(EntityRendererProvider.Context pContext) { super(pContext); }
    @Override
    public void m_7392_(WildBiomeCircleEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
    @Override
    public ResourceLocation m_5478_(WildBiomeCircleEntity entity) { return null; }
}
