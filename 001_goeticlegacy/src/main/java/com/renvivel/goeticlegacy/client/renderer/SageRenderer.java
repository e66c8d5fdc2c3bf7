/*
 * Draws the sage mob through the parent mob renderer and adds a layer for the phase-two,
 * transition and death looks. When a portal anchor exists, the render override builds a clip plane
 * through the doorway in pose space, hands it to the main model and wraps the buffer source, and
 * moves the body along the portal's facing. The plane and the replacement-material mode are set
 * before the parent draw and undone in finally blocks, so neither carries into later draws. Two
 * more model instances draw translucent afterimages, and clone afterimages are handed on to
 * SageProjectionRenderer.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.sage.SageModel;
import com.renvivel.goeticlegacy.client.visual.sage.SageDoorClipper;
import com.renvivel.goeticlegacy.client.visual.sage.SageMaterialVisuals;
import com.renvivel.goeticlegacy.client.visual.sage.SageMobilityPose;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalBuffers;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalPresentation;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the sage, its phase-two material visuals, portal doorway clipping
 * and afterimages.
 */
public final class SageRenderer extends MobRenderer<SageEntity, SageModel<SageEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/entity/sage/geomancer.png");
    private static final ResourceLocation EYES = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/entity/sage/geomancer_eyes.png");
    /**
     * Separate instance from the main model, so posing or tinting it never changes the live
     * entity's model state.
     */
    private final SageModel<SageEntity> afterimageModel;
    /**
     * Posed per call from the entity's current animation values; unlike the blink model it does
     * not get the blink afterimage setup.
     */
    private final SageModel<SageEntity> cloneModel;

    public SageRenderer(EntityRendererProvider.Context context) {
        // The 0.65 passed here is the same value the render override restores when no doorway
        // plane exists.
        super(context, new SageModel<>(context.m_174023_(ModModelLayers.SAGE)), 0.65F);
        afterimageModel = new SageModel<>(context.m_174023_(ModModelLayers.SAGE));
        cloneModel = new SageModel<>(context.m_174023_(ModModelLayers.SAGE));
        // Cloth simulation is turned off on both extra models, so only the main model runs it and
        // finishes its frame in the render override.
        afterimageModel.disableClothSimulation();
        cloneModel.disableClothSimulation();
        afterimageModel.applyBlinkAfterimage();
        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack poses, MultiBufferSource buffers, int light, SageEntity entity,
                               float swing, float amount, float partial, float age, float yaw, float pitch) {
                boolean transition = entity.currentPhase() == SagePhase.TRANSITION;
                // Besides the first entity check, the layer draws only in phase two, during the
                // death presentation or during the transition.
                if (entity.m_20145_() || (entity.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
                        && !entity.deathPresentationActive() && !transition)) {
                    return;
                }
                // Ticks plus the partial tick, divided by 20, give seconds: 100 ticks at partial
                // 0.5 yields 5.025.
                float time = (entity.m_9236_().m_46467_() + partial) / 20.0F;
                // The ages use -1 when their state is inactive; the material call below gets the
                // death age, or -2 while waiting for the final hit, or -1 otherwise.
                float transitionAge = transition
                        ? (entity.actionAgeTicks() + partial) / 20.0F : -1.0F;
                float deathAge = entity.deathPresentationActive()
                        ? entity.deathPresentationAge(partial) / 20.0F : -1.0F;
                // Falls back to plain textured rendering when the material pass is not submitted.
                if (!SageMaterialVisuals.submit(m_117386_(), poses, time,
                        entity.deathPresentationActive() ? deathAge
                                : entity.waitingForFinalHit() ? -2.0F : -1.0F,
                        transitionAge)) {
                    m_117386_().m_7695_(poses,
                            buffers.m_6299_(RenderType.m_110452_(TEXTURE)), light,
                            LivingEntityRenderer.m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
                    // The eyes pass is skipped during the transition and always uses the fixed
                    // light value, not the entity's light.
                    if (!transition) {
                        m_117386_().m_7695_(poses,
                                buffers.m_6299_(RenderType.m_110488_(EYES)),
                                15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                    }
                }
                // In the death presentation the death visuals end the layer, so the head seal is
                // never drawn then.
                if (entity.deathPresentationActive()) {
                    SageMaterialVisuals.submitDeath(m_117386_(), poses, deathAge,
                            Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_));
                    return;
                }
                poses.m_85836_();
                try {
                    // The head-seal pose is applied to a fresh stack entry, so the model transform
                    // only reaches the seal and is undone in the finally block.
                    m_117386_().applyHeadSealPose(poses);
                    if (transition) {
                        // The head matrix is copied before the entry is dropped; the seal is then
                        // drawn from a clean entry with the head matrix passed separately, and the
                        // finally block closes that second entry.
                        Matrix4f head = new Matrix4f(poses.m_85850_().m_252922_());
                        poses.m_85849_();
                        poses.m_85836_();
                        SageMaterialVisuals.submitTransitionSeal(poses, head,
                                m_117386_().bodyCentre(poses), time, transitionAge);
                    } else {
                        // The finale age is fed only while the finale is active; otherwise -1
                        // marks it unused.
                        SageMaterialVisuals.submitHeadSeal(poses, time, 0.23F,
                                entity.finaleActive()
                                        ? (entity.actionAgeTicks() + partial) / 20.0F : -1.0F);
                    }
                } finally {
                    poses.m_85849_();
                }
            }
        });
    }

    @Override
    public void m_7392_(SageEntity entity, float yaw, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int light) {
        Vec3 anchor = SagePortalPresentation.portalAnchor(entity);
        // Clip plane of the portal doorway in the current pose space; null outside a portal.
        SageDoorClipper.Plane plane = anchor == null ? null
                : doorwayPlane(entity, partialTick, poses, anchor);
        // With a doorway plane this field is zeroed; without one it returns to the constructor's
        // 0.65.
        f_114477_ = plane == null ? 0.65F : 0.0F;
        // The plane must be on the model before the parent draw and is cleared in the finally
        // block, so it never leaks into another entity's render.
        f_115290_.setDoorwayPlane(plane);
        poses.m_85836_();
        try {
            if (plane != null) {
                // Move the body along the portal's facing by the action's travel distance.
                double travel = SageMobilityPose.portalDisplacement(
                        entity.currentAction(), entity.actionAgeTicks(), partialTick);
                double angle = Math.toRadians(SagePortalPresentation.portalYaw(entity));
                // The offset is (-sin a, 0, cos a) times travel: a portal yaw of 90 with travel 2
                // moves the body about 2 along negative x.
                poses.m_85837_(-Math.sin(angle) * travel, 0.0, Math.cos(angle) * travel);
            }
            // Phase two, death and transition use the replacement material.
            boolean phaseTwoMaterial = entity.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                    || entity.deathPresentationActive()
                    || entity.currentPhase() == SagePhase.TRANSITION;
            if (phaseTwoMaterial) {
                // Replacement mode is opened only when needed and closed in the inner finally, so
                // a failing parent draw cannot leave it on.
                SageMaterialVisuals.beginReplacement();
            }
            try {
                super.m_7392_(entity, yaw, partialTick, poses, plane == null ? buffers
                        : new SagePortalBuffers(buffers, plane), light);
            } finally {
                if (phaseTwoMaterial) {
                    SageMaterialVisuals.endReplacement();
                }
            }
        } finally {
            poses.m_85849_();
            f_115290_.setDoorwayPlane(null);
            // Runs every frame, even after an exception, so the cloth state advances once per
            // render call.
            f_115290_.finishClothFrame();
        }
    }

    @Override
    protected void m_7523_(SageEntity entity, PoseStack poses, float age,
                                  float yaw, float partialTick) {
        // Death and waiting for the final hit use only a plain turn by 180 minus the yaw and skip
        // the parent's setup.
        if (entity.deathPresentationActive() || entity.waitingForFinalHit()) {
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            return;
        }
        // During portal actions the body faces the portal's yaw.
        super.m_7523_(entity, poses, age, SagePortalPresentation.portalAnchor(entity)
                == null ? yaw : SagePortalPresentation.portalYaw(entity), partialTick);
    }

    /** Builds the doorway plane through the portal anchor, relative to the interpolated entity position. */
    static SageDoorClipper.Plane doorwayPlane(SageEntity entity, float partialTick,
                                              PoseStack poses, Vec3 anchor) {
        // The anchor is made relative to the entity position interpolated by the partial tick,
        // matching the origin of the pose stack the render call receives.
        Vector3f point = new Vector3f(
                (float) (anchor.f_82479_ - Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_())),
                (float) (anchor.f_82480_ - Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_())),
                (float) (anchor.f_82481_ - Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_())));
        return doorwayPlane(poses, point, SagePortalPresentation.portalYaw(entity));
    }

    /** Builds a plane through the point, facing the given yaw, in the current pose space. */
    static SageDoorClipper.Plane doorwayPlane(PoseStack poses, Vector3f point, float yaw) {
        // The point is moved into pose space in place, so the caller's vector is changed.
        poses.m_85850_().m_252922_().transformPosition(point);
        double angle = Math.toRadians(yaw);
        // Yaw 0 gives normal (0, 0, 1) and yaw 90 gives (-1, 0, 0), the same direction used for
        // the travel offset.
        Vector3f normal = new Vector3f(-(float) Math.sin(angle), 0.0F, (float) Math.cos(angle));
        // After the pose's second matrix is applied, the normal is normalized again, so the plane
        // constant is a true distance along it.
        poses.m_85850_().m_252943_().transform(normal).normalize();
        // The fourth value is normal dot point, so the plane passes through the transformed
        // anchor.
        return new SageDoorClipper.Plane(normal.x, normal.y, normal.z, normal.dot(point));
    }

    /** Draws a translucent blink afterimage with the given fade. */
    public void renderBlinkAfterimage(float yaw, PoseStack poses,
                                      MultiBufferSource buffers, int light, float fade) {
        poses.m_85836_();
        try {
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            // The turn, the flip of x and y and the -1.501 shift repeat the model placement used
            // for the clone afterimage.
            poses.m_85841_(-1.0F, -1.0F, 1.0F);
            poses.m_252880_(0.0F, -1.501F, 0.0F);
            // Alpha is 0.62 times the fade clamped to [0, 1]: fade 0.5 gives 0.31, fade 2 gives
            // 0.62 and a negative fade gives 0.
            afterimageModel.m_7695_(poses,
                    buffers.m_6299_(RenderType.m_110470_(TEXTURE)),
                    light, OverlayTexture.f_118083_, 0.62F, 0.34F, 1.0F,
                    0.62F * Mth.m_14036_(fade, 0.0F, 1.0F));
        } finally {
            poses.m_85849_();
        }
    }

    /** Renders a translucent clone of the entity and records it for the projection renderer. */
    public void renderCloneAfterimage(SageEntity entity, float partialTick, PoseStack poses,
                                      MultiBufferSource buffers, int light, float fade,
                                      UUID tailId, Vec3 position, double now, long expires) {
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        float limbAmount = entity.f_267362_.m_267711_(partialTick);
        // The clone model is posed from the entity's interpolated limb, head and pitch values, so
        // the afterimage matches the live body this frame.
        cloneModel.m_6839_(entity, limbSwing, limbAmount, partialTick);
        cloneModel.m_6973_(entity, limbSwing, limbAmount, entity.f_19797_ + partialTick,
                Mth.m_14177_(headYaw - bodyYaw), pitch);
        poses.m_85836_();
        try {
            Vec3 travelOffset = Vec3.f_82478_;
            if (SagePortalPresentation.portalAnchor(entity) != null) {
                double travel = SageMobilityPose.portalDisplacement(
                        entity.currentAction(), entity.actionAgeTicks(), partialTick);
                double angle = Math.toRadians(SagePortalPresentation.portalYaw(entity));
                poses.m_85837_(-Math.sin(angle) * travel, 0.0, Math.cos(angle) * travel);
                // The same offset is kept as a vector and the yaw is replaced by the portal yaw,
                // so the remembered afterimage matches what was drawn here.
                travelOffset = new Vec3(-Math.sin(angle) * travel,
                        0.0, Math.cos(angle) * travel);
                bodyYaw = SagePortalPresentation.portalYaw(entity);
            }
            poses.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
            poses.m_85841_(-1.0F, -1.0F, 1.0F);
            poses.m_85837_(0.0, -1.501, 0.0);
            float alpha = 0.62F * Mth.m_14036_(fade, 0.0F, 1.0F);
            cloneModel.m_7695_(poses,
                    buffers.m_6299_(RenderType.m_110470_(TEXTURE)),
                    light, OverlayTexture.f_118083_, 0.62F, 0.34F, 1.0F, alpha);
            // The remembered alpha already includes the clamped fade.
            SageProjectionRenderer.rememberAfterimage(tailId, cloneModel,
                    position, bodyYaw, travelOffset, light, alpha, now, expires);
        } finally {
            poses.m_85849_();
        }
    }

    @Override
    public ResourceLocation m_5478_(SageEntity entity) {
        return TEXTURE;
    }

    @Override
    public boolean m_5523_(SageEntity entity, Frustum frustum, double x, double y, double z) {
        // Phase-two, transition and death visuals reach past the hitbox, so cull against a widened box.
        return super.m_5523_(entity, frustum, x, y, z)
                || ((entity.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
                || entity.deathPresentationActive()
                || entity.currentPhase() == SagePhase.TRANSITION)
                && entity.m_6000_(x, y, z)
                && frustum.m_113029_(entity.m_20191_().m_82400_(
                entity.deathPresentationActive() ? 14.0
                        : entity.finaleActive() ? 9.0
                        : entity.currentPhase() == SagePhase.TRANSITION ? 3.0 : 1.0)));
    }
}
