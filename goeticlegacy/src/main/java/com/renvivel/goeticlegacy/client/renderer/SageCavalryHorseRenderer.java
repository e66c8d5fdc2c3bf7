/*
 * Gives the cavalry mount a renderer that draws nothing and sets f_114477_ to 0, so the horse
 * appears only through the rider's renderer.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryHorseEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The cavalry mount draws nothing itself; SageCavalryRenderer draws the
 * mounted model at the mount's position.
 */
public final class SageCavalryHorseRenderer extends EntityRenderer<SageCavalryHorseEntity> {
    /**
     * Only returned from m_5478_; render never binds it, because nothing is drawn here.
     */
    private static final ResourceLocation SILENT_TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy", "textures/entity/cavalry/mounted.png"
    );

    public SageCavalryHorseRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    /**
     * Left empty so the mount is not drawn twice.
     */
    @Override
    public void m_7392_(
        SageCavalryHorseEntity entity, float yaw, float partialTick,
        PoseStack poses, MultiBufferSource buffers, int packedLight
    ) {
        // Intentionally empty.
    }

    @Override
    public ResourceLocation m_5478_(SageCavalryHorseEntity entity) {
        return SILENT_TEXTURE;
    }
}
