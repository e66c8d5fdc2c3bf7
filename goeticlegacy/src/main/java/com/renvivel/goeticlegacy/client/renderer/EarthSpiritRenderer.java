/*
 * Renders the earth spirit mob with a fixed amethyst texture at full brightness and no shadow, and
 * changes culling and body rotation by lifecycle state. A consumed spirit is culled against bounds
 * from EarthSpiritAbsorptionPose and turned to face its absorption target instead of using the
 * normal rotation. A live spirit is drawn only within 48 blocks of the camera and inside the
 * frustum. EarthSpiritAbsorptionPose also supplies the model scale for every state.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.earthspirit.EarthSpiritAbsorptionPose;
import com.renvivel.goeticlegacy.client.render.model.earthspirit.EarthSpiritModel;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritLifecycle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class EarthSpiritRenderer extends MobRenderer<EarthSpiritEntity, EarthSpiritModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                    "textures/entity/earth_spirit/texture_amethyst.png");

    public EarthSpiritRenderer(final EntityRendererProvider.Context context) {
        // The last argument is the shadow radius, set to 0 here.
        super(context, new EarthSpiritModel(context.m_174023_(ModModelLayers.EARTH_SPIRIT)), 0);
    }

    @Override
    public void m_7392_(final EarthSpiritEntity spirit, final float entityYaw, final float partialTick,
                       final PoseStack poses, final MultiBufferSource buffers, final int packedLight) {
        // Always rendered at full brightness.
        super.m_7392_(spirit, entityYaw, partialTick, poses, buffers, 15728880);
    }

    @Override
    public boolean m_5523_(final EarthSpiritEntity spirit, final Frustum frustum, final double cameraX,
                                final double cameraY, final double cameraZ) {
        if (spirit.lifecycleState() == EarthSpiritLifecycle.State.CONSUMED) {
            // Consumed spirits are tested against the absorption bounds rather than their own box.
            return frustum.m_113029_(EarthSpiritAbsorptionPose.renderBounds(spirit));
        }
        if (spirit.lifecycleState() == EarthSpiritLifecycle.State.LIVE) {
            // Compares squared distance against 48 squared, which is 2304, so a live spirit 50
            // blocks away is skipped even when it is on screen.
            return spirit.m_20275_(cameraX, cameraY, cameraZ) <= 48.0D * 48.0D
                    && frustum.m_113029_(spirit.m_6921_());
        }
        // All other states use the default culling.
        return super.m_5523_(spirit, frustum, cameraX, cameraY, cameraZ);
    }

    @Override
    protected float m_6441_(final EarthSpiritEntity spirit) {
        // Returns 0 in every case, overriding the parent's value.
        return 0F;
    }

    @Override
    protected void m_7523_(final EarthSpiritEntity spirit, final PoseStack poses,
                                  final float bob, final float yaw, final float partialTick) {
        if (spirit.lifecycleState() == EarthSpiritLifecycle.State.CONSUMED) {
            // Facing comes from the target's position relative to the spirit at this partial tick,
            // replacing the yaw-based rotation.
            EarthSpiritAbsorptionPose.applyFacing(poses,
                    EarthSpiritAbsorptionPose.relativeTarget(spirit, partialTick));
        } else {
            super.m_7523_(spirit, poses, bob, yaw, partialTick);
        }
    }

    @Override
    protected void m_7546_(final EarthSpiritEntity spirit, final PoseStack poses, final float partialTick) {
        // Applied every frame, whatever the lifecycle state.
        EarthSpiritAbsorptionPose.applyScale(poses);
    }

    @Override
    public ResourceLocation m_5478_(final EarthSpiritEntity entity) {
        return TEXTURE;
    }
}
