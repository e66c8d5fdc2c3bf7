/*
 * Gives the gale vortex entity no visible rendering: the draw method is empty, and the texture
 * method returns a fixed gale-charge item texture.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.wind.GaleVortexEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class GaleVortexRenderer extends EntityRenderer<GaleVortexEntity> {
    /**
     * Only ever returned from m_5478_; nothing in this class draws with it.
     */
    private static final ResourceLocation DUMMY = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/item/gale_charge.png");

    public GaleVortexRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Empty, with no super call, so neither this class nor the base m_7392_ draws anything for the
     * vortex.
     */
    @Override
    public void m_7392_(GaleVortexEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

    }

    @Override
    public ResourceLocation m_5478_(GaleVortexEntity pEntity) {
        return DUMMY;
    }
}
