/*
 * Gives the star sphere entity a renderer that draws nothing and reports no texture.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.prefab.entity.StarSphereEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class StarSphereEntityRenderer extends EntityRenderer<StarSphereEntity> {
    public StarSphereEntityRenderer(EntityRendererProvider.Context pContext) { super(pContext); }
    /**
     * The body is empty, with no call to super, so neither geometry nor a name tag is produced
     * here.
     */
    @Override
    public void m_7392_(StarSphereEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
    /**
     * Null is never read, because the draw method above uses no texture.
     */
    @Override
    public ResourceLocation m_5478_(StarSphereEntity entity) { return null; }
}
