/*
 * Draws a Goety scatter mine as a mortar "mother shell" model when the mine is a scatter mother
 * and its growTick is 0 or less; every other mine goes to the parent ScatterMineRenderer. The
 * shell is an AxisMortarModel built from the MOTHER_SHELL layer with no extra parts. It is scaled
 * by 1.5, flipped and shifted by its pivot, then drawn in a single lit pass with its pose reset.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.Polarice3.Goety.client.render.ScatterMineRenderer;
import com.Polarice3.Goety.common.entities.projectiles.ScatterMine;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarLayers;
import com.renvivel.goeticlegacy.client.render.model.mortar.AxisMortarModel;
import com.renvivel.goeticlegacy.common.axis.AxisScatterCarrier;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public final class AxisScatterMineRenderer extends ScatterMineRenderer<ScatterMine> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/entity/axis/geomancy/mother_shell.png");

    private static final float MODEL_SCALE = 1.5F;
    /**
     * Divided by 16 at use: 15.75 / 16 = 0.984375, applied after the scale and flip.
     */
    private static final float PIVOT_Y = 15.75F;

    private final AxisMortarModel<ScatterMine> mother;

    public AxisScatterMineRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The empty list gives the model no extra named parts, unlike the turret renderer's two
        // volcano children.
        this.mother = new AxisMortarModel<>(
                context.m_174023_(AxisMortarLayers.MOTHER_SHELL), List.of());
    }

    @Override
    public void render(ScatterMine entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // Every ScatterMine passed here must implement AxisScatterCarrier, or this cast throws
        // ClassCastException. A mother still growing (growTick > 0) is drawn by the parent.
        if (!((AxisScatterCarrier) entity).axis$isScatterMother() || entity.growTick > 0) {
            super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
            return;
        }
        pose.m_85836_();
        try {
            pose.m_85841_(MODEL_SCALE, MODEL_SCALE, MODEL_SCALE);
            // The model geometry is y-down; flip it upright.
            pose.m_85841_(1F, -1F, -1F);
            pose.m_85837_(0D, -PIVOT_Y / 16D, 0D);
            // The model is reset every frame before it is drawn, so it is always shown in its rest
            // pose.
            this.mother.resetPose();
            this.mother.renderPass(pose,
                    buffers.m_6299_(RenderType.m_110458_(TEXTURE)), packedLight,
                    OverlayTexture.f_118083_, false);
        } finally {
            // Popping in finally keeps the pose stack balanced even if the render pass throws.
            pose.m_85849_();
        }
    }
}
