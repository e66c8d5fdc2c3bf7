/*
 * Draws the Sage Cavalry boss with one of two models: SageCavalryWalkingModel when dismounted,
 * SageCavalryV2Model otherwise, with skins from StatueSkinTextures. While riding, the pose is
 * moved to the mount's interpolated position and heading, so the rider model stands where the
 * mount is. After the body, a mounted boss gets the lance reform effect, then the glow and eye
 * layers are drawn. In phase two those layers are skipped when StatuePhaseTwoVisuals reports that
 * it captured the model. The portal presentation can take over the whole draw.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryV2Model;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryWalkingModel;
import com.renvivel.goeticlegacy.client.visual.sage.SageCavalryPortalPresentation;
import com.renvivel.goeticlegacy.client.visual.statue.CavalryLanceReform;
import com.renvivel.goeticlegacy.client.visual.statue.StatuePhaseTwoVisuals;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Renders the Sage Cavalry boss with its mounted or dismounted model and skin. */
public final class SageCavalryRenderer extends EntityRenderer<SageCavalryEntity> {
    private static final ResourceLocation MOUNTED_TEXTURE = id("textures/entity/cavalry/mounted.png");

    private static final ResourceLocation MOUNTED_EYES = id("textures/entity/cavalry/mounted_eyes.png");

    private static final ResourceLocation WALKING_TEXTURE = id("textures/entity/cavalry/walking.png");

    private static final ResourceLocation WALKING_EYES = id("textures/entity/cavalry/walking_eyes.png");
    /**
     * Both models are built once and posed again each frame; only one of them is drawn per frame.
     */
    private final SageCavalryV2Model mountedModel;
    private final SageCavalryWalkingModel walkingModel;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    public SageCavalryRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.mountedModel = new SageCavalryV2Model(
            context.m_174023_(ModModelLayers.SAGE_CAVALRY_V2)
        );
        this.walkingModel = new SageCavalryWalkingModel(
            context.m_174023_(ModModelLayers.SAGE_CAVALRY_WALKING)
        );
        this.f_114477_ = 0.65F;
    }

    @Override
    public void m_7392_(
        SageCavalryEntity entity, float yaw, float partialTick, PoseStack pose,
        MultiBufferSource buffers, int packedLight
    ) {
        // While the portal presentation holds the model, nothing here draws, including the lance
        // and the eyes.
        if (SageCavalryPortalPresentation.holdsModel(entity)) return;

        // This lookup is used only when dismounted; a mounted boss replaces it with the V2 set
        // just below.
        StatueSkinTextures.Set textures = StatueSkinTextures.get(
            StatueRole.CAVALRY, entity.skin(), true, entity.isDismounted()
        );

        if (!entity.isDismounted()) {
            textures = StatueSkinTextures.cavalryV2(entity.skin());
        }

        pose.m_85836_();
        try {
            // While mounted, draw at the mount's interpolated position and heading.
            if (!entity.isDismounted() && entity.m_20202_() != null) {
                Entity mount = entity.m_20202_();
                double riderY = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_());
                double steedY = Mth.m_14139_(partialTick, mount.f_19791_, mount.m_20186_());
                // Each axis is the mount's interpolated coordinate minus the rider's, so the model
                // moves onto the mount; for example, rider x 10.0 and mount x 10.4 shift it by
                // 0.4.
                pose.m_85837_(
                    Mth.m_14139_(partialTick, mount.f_19790_, mount.m_20185_())
                        - Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                    steedY - riderY,
                    Mth.m_14139_(partialTick, mount.f_19792_, mount.m_20189_())
                        - Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())
                );
                // Replaces the yaw passed in, so the body turns with the mount rather than the
                // rider.
                yaw = Mth.m_14189_(partialTick, mount.f_19859_, mount.m_146908_());
            }

            // Rotation comes first, then the -1 scale on X and Y, then the Y shift; because the
            // shift comes after the flip, -1.501 moves along the flipped axis.
            setupRotations(entity, pose, yaw, partialTick);
            pose.m_85841_(-1F, -1F, 1F);
            pose.m_252880_(0F, -1.501F, 0F);

            EntityModel<SageCavalryEntity> model;
            ResourceLocation body;
            if (entity.isDismounted()) {
                // On foot, the walk animation comes from the boss's own walk state.
                float swing = entity.f_267362_.m_267590_(partialTick);
                float amount = entity.f_267362_.m_267711_(partialTick);
                this.walkingModel.m_6973_(
                    entity, swing, amount,
                    entity.f_19797_ + partialTick, 0F, 0F
                );
                model = this.walkingModel;
                body = textures.body();
            } else {
                // Leg swing follows the vehicle when it is a LivingEntity, otherwise the rider's
                // own state.
                LivingEntity locomotion = entity.m_20202_() instanceof LivingEntity horse
                    ? horse
                    : entity;
                float swing = locomotion.f_267362_.m_267590_(partialTick);
                double dx = locomotion.m_20185_() - locomotion.f_19790_;
                double dz = locomotion.m_20189_() - locomotion.f_19792_;
                // Speed is the horizontal distance moved since the previous tick. amount reaches 1
                // at 0.32 per tick, so a distance of 0.16 gives 0.5.
                float distance = (float) Math.sqrt(dx * dx + dz * dz);
                float amount = Mth.m_14036_(distance / 0.32F, 0F, 1F);
                // Below 0.002 the swing is zeroed, so legs stand still when the mount barely
                // moves.
                if (distance < 0.002F) swing = 0F;
                this.mountedModel.m_6973_(
                    entity, swing, amount,
                    entity.f_19797_ + partialTick, 0F, 0F
                );
                model = this.mountedModel;
                body = textures.body();
            }

            renderModel(model, body, pose, buffers, entity, packedLight);
            if (!entity.isDismounted()) {
                // Uses mountedModel as posed above and draws under the same pose transform as the
                // body.
                CavalryLanceReform.render(entity, this.mountedModel, pose, buffers, partialTick);
            }

            if (isPhaseTwo(entity)) {
                boolean captured = StatuePhaseTwoVisuals.submitCavalry(
                    entity, model, pose, buffers, partialTick
                );
                // The fallback layers draw in phase two only when submitCavalry returns false.
                if (!captured) {
                    renderEyesFallback(model, textures.glow(), pose, buffers, entity);
                    renderEyesFallback(model, textures.eyes(), pose, buffers, entity);
                }
            } else {
                renderEyesFallback(model, textures.glow(), pose, buffers, entity);
                renderEyesFallback(model, textures.eyes(), pose, buffers, entity);
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void renderModel(
        EntityModel<SageCavalryEntity> model,
        ResourceLocation texture,
        PoseStack pose,
        MultiBufferSource buffers,
        SageCavalryEntity entity,
        int packedLight
    ) {
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(texture));
        model.m_7695_(
            pose, consumer,
            packedLight,
            LivingEntityRenderer.m_115338_(entity, 0F),
            1, 1, 1, 1
        );
    }

    /**
     * Draws the model once more with a fixed light value and a constant overlay, so packedLight
     * from render does not affect these layers.
     */
    private static void renderEyesFallback(
        EntityModel<SageCavalryEntity> model, ResourceLocation texture,
        PoseStack pose, MultiBufferSource buffers, SageCavalryEntity entity
    ) {
        model.m_7695_(
            pose, buffers.m_6299_(RenderType.m_110488_(texture)),
            15728880,
            OverlayTexture.f_118083_,
            1, 1, 1, 1
        );
    }

    private static boolean isPhaseTwo(SageCavalryEntity entity) {
        // Either the entity's own flag or its tier turns on phase two.
        return entity.phaseTwo() || entity.cavalryTier().phaseTwo();
    }

    private static void setupRotations(
        SageCavalryEntity entity, PoseStack pose, float yaw, float partialTick
    ) {
        // Only yaw is used, turned by 180 - yaw; the entity and partialTick arguments play no
        // part.
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
    }

    @Override
    public ResourceLocation m_5478_(SageCavalryEntity entity) {
        // Dismounted, the lookup passes entity.role() where render passes StatueRole.CAVALRY;
        // mounted, it uses the same V2 set as render.
        return entity.isDismounted()
            ? StatueSkinTextures.get(entity.role(), entity.skin(), true, true).body()
            : StatueSkinTextures.cavalryV2(entity.skin()).body();
    }

    @Override
    public boolean m_5523_(
        SageCavalryEntity entity, Frustum frustum, double x, double y, double z
    ) {
        // Does not call the base test; only the m_6921_ box expanded by 1.5 is checked, so model
        // parts reaching past the rider stay drawn.
        return frustum.m_113029_(entity.m_6921_().m_82400_(1.5D));
    }
}
