/*
 * Draws a flying lance by reusing the lance part of SageCavalryV2Model with the V2 body texture.
 * Each frame it blends the entity's yaw and pitch between the previous and the current tick and
 * orients the pose with orientFlight. It then renders the part between a pose push and pop, and a
 * finally block closes that pair even if drawing throws.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryV2Model;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryLanceEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders a flying Sage Cavalry lance with the mounted model's lance part. */
public final class SageCavalryLanceRenderer extends EntityRenderer<SageCavalryLanceEntity> {
    private static final ResourceLocation BODY = ResourceLocation.fromNamespaceAndPath(
        "goeticlegacy", "textures/entity/cavalry/v2/body.png"
    );
    /**
     * Built once from the same SAGE_CAVALRY_V2 layer the boss renderer uses for its mounted model.
     */
    private final SageCavalryV2Model model;

    public SageCavalryLanceRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new SageCavalryV2Model(
            context.m_174023_(ModModelLayers.SAGE_CAVALRY_V2)
        );
    }

    @Override
    public void m_7392_(
        SageCavalryLanceEntity entity, float yaw, float partialTick,
        PoseStack poses, MultiBufferSource buffers, int packedLight
    ) {
        poses.m_85836_();
        try {
            orientFlight(
                poses,
                Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_()),
                Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_())
            );
            VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(BODY));
            // Colour and alpha are all 1; the trailing false is passed through to renderLance
            // unchanged.
            this.model.renderLance(poses, consumer, packedLight, OverlayTexture.f_118083_, 1, 1, 1, 1, false);
        } finally {
            poses.m_85849_();
        }
    }

    /** Turns the heading by 180 degrees about Y, then applies pitch about X. */
    public static void orientFlight(PoseStack poses, float yaw, float pitch) {
        // Yaw is applied before pitch, so pitch turns about the already-turned X axis; swapping
        // the two calls would tilt about the unturned axis instead.
        poses.m_252781_(Axis.f_252436_.m_252977_(yaw + 180F));
        poses.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    @Override
    public ResourceLocation m_5478_(SageCavalryLanceEntity entity) { return BODY; }
}
