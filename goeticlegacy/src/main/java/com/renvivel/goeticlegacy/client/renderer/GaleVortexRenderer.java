/*
 * Gives the gale vortex entity a renderer that draws no geometry and reports the gale charge item
 * texture as its texture.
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
     * This is the gale charge item texture, and it is only handed out by the texture lookup below.
     */
    private static final ResourceLocation DUMMY =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/item/gale_charge.png");

    public GaleVortexRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The body is empty and does not call super, so neither a model nor a name tag is drawn for
     * the vortex.
     */
    @Override
    public void m_7392_(GaleVortexEntity entity,
                       float entityYaw,
                       float partialTicks,
                       PoseStack poseStack,
                       MultiBufferSource buffer,
                       int packedLight) {
    }

    @Override
    public ResourceLocation m_5478_(GaleVortexEntity entity) {
        return DUMMY;
    }
}
