/*
 * The retract animation entity gets a renderer whose draw step is empty and whose texture lookup
 * returns null, so it has no visible geometry here.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.prefab.entity.RetractAnimationEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class RetractAnimationEntityRenderer extends EntityRenderer<RetractAnimationEntity> {
    public RetractAnimationEntityRenderer(EntityRendererProvider.Context pContext) { super(pContext); }
    /**
     * Nothing is emitted, and skipping super also leaves out the inherited name tag drawing.
     */
    @Override
    public void m_7392_(RetractAnimationEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
    /**
     * The empty draw method never reads this null texture.
     */
    @Override
    public ResourceLocation m_5478_(RetractAnimationEntity entity) { return null; }
}
