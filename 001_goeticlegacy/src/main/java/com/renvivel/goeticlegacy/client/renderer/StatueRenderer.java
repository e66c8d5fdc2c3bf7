/*
 * Draws statue mobs of one role from a shared model layer. An extra render layer adds full-bright
 * glow and eye passes, golem claw visuals and archer bow-charge particles. When a statue is
 * exiting through a gate recorded in its transit projection, the main draw goes through clip-plane
 * buffers built from the gate's position and yaw, and the shadow is zeroed for that frame. A
 * static-posed second model draws tinted afterimages without an entity. golemEyeSocket replays the
 * golem's pose to find a world-space eye point, and the culling override keeps a linked golem
 * drawn while its sage's box is in view.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.client.visual.sage.SageDoorClipper;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalBuffers;
import com.renvivel.goeticlegacy.client.visual.sage.SageStatuePortalPresentation;
import com.renvivel.goeticlegacy.client.visual.sage.tower.SageTowerLockChain;
import com.renvivel.goeticlegacy.client.visual.statue.GolemClawVisuals;
import com.renvivel.goeticlegacy.client.visual.statue.StatuePhaseTwoVisuals;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntityState;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;
import com.renvivel.goeticlegacy.common.entity.statue.StatueSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * One renderer instance serves every statue of its role, so fields changed during a render call,
 * such as the shadow radius, carry over to the next statue drawn.
 */
public final class StatueRenderer<T extends StatueEntity> extends MobRenderer<T, StatueModel<T>> {
    private final StatueRole role;
    /**
     * A separate instance so the static pose applied to it never disturbs the animated main model.
     */
    private final StatueModel<T> afterimageModel;
    /**
     * Null for every role except golem; the render layer tests for null to decide whether claws
     * are drawn.
     */
    private final StatueModel<T> clawSampleModel;

    public StatueRenderer(EntityRendererProvider.Context context, StatueRole role) {
        // The 0.4F shadow radius is the value that m_7392_ restores after a portal-exit frame sets
        // it to zero.
        super(context, new StatueModel<>(context.m_174023_(layer(role)), role), 0.4F);

        this.role = role;
        this.afterimageModel = new StatueModel<>(context.m_174023_(layer(role)), role);
        // Posed once here; renderAfterimage never animates it again.
        this.afterimageModel.applyStaticPose();
        this.clawSampleModel = role == StatueRole.GOLEM
                ? new StatueModel<>(context.m_174023_(layer(role)), role)
                : null;

        m_115326_(new RenderLayer<>(this) {
            @Override
            public void m_6494_(PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, T livingEntity,
                    float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
                // Phase-two visuals are tried first and submit is only called when phase two and
                // glow are on and m_20145_ is false; if submit returns false, the plain glow pass
                // below runs instead.
                boolean submittedPhaseTwo = livingEntity.phaseTwo() && livingEntity.glowEnabled()
                        && !livingEntity.m_20145_()
                        && StatuePhaseTwoVisuals.submit(livingEntity, m_117386_(), poseStack, bufferSource,
                                limbSwing, limbSwingAmount, partialTicks);
                if (livingEntity.glowEnabled() && !livingEntity.m_20145_() && !submittedPhaseTwo) {
                    StatueSkinTextures.Set textures = StatueSkinTextures.get(role, livingEntity.skin(), true, false);
                    // 0xF000F0 is the maximum packed block and sky light, so glow and eyes ignore
                    // world lighting.
                    m_117386_().m_7695_(poseStack, bufferSource.m_6299_(RenderType.m_110488_(textures.glow())), 0xF000F0,
                            OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                    m_117386_().m_7695_(poseStack, bufferSource.m_6299_(RenderType.m_110488_(textures.eyes())), 0xF000F0,
                            OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
                }
                if (clawSampleModel != null) {
                    GolemClawVisuals.render(livingEntity, partialTicks, poseStack, bufferSource, clawSampleModel);
                }
                if (role == StatueRole.ARCHER && !livingEntity.m_20145_() && livingEntity.glowEnabled()
                        && (livingEntity.state() == StatueEntityState.RANGED_CHARGE
                        || livingEntity.state() == StatueEntityState.RANGED_RELEASE)) {
                    // Squared distance from the camera position; 1024 is 32 squared, so particles
                    // are skipped beyond 32 blocks.
                    double distanceSquared = livingEntity.m_20238_(Minecraft.m_91087_().f_91063_
                            .m_109153_().m_90583_());
                    if (distanceSquared > 1024.0D) {
                        // The return only skips the particles, because the glow and claw passes
                        // above have already run.
                        return;
                    }
                    float visualAge = livingEntity.actionAgeTicks() + partialTicks;
                    boolean release = livingEntity.state() == StatueEntityState.RANGED_RELEASE;
                    // During release the alpha fades linearly over 6 ticks: visualAge 3 gives 0.5,
                    // and 6 or more gives 0; while charging it stays 1.
                    float chargeAlpha = release
                            ? Math.max(0.0F, 1.0F - visualAge / 6.0F)
                            : 1.0F;
                    // The push keeps the bow-socket transform from leaking into later layers; the
                    // pop follows the particle submit.
                    poseStack.m_85836_();
                    m_117386_().applyBowSocket(poseStack);
                    OrbChargeItemPass.submitParticles(livingEntity.m_20148_(), poseStack,
                            release ? 20.0F : visualAge, 20, chargeAlpha, distanceSquared);
                    poseStack.m_85849_();
                }
            }
        });
    }

    /**
     * Non-golems return m_20299_ directly. For a golem, the interpolated body yaw and the current
     * age pose the main model, and the same transform chain used for afterimages is rebuilt on a
     * fresh stack. The eye-socket origin is then carried through it, and the resulting offset is
     * added to the interpolated position.
     */
    public Vec3 golemEyeSocket(T entity, float partialTicks) {
        if (entity.role() != StatueRole.GOLEM) {
            return entity.m_20299_(partialTicks);
        }
        float bodyYaw = net.minecraft.util.Mth.m_14189_(partialTicks, entity.f_20884_, entity.f_20883_);
        // Limb swing and head angles are zero, so only age-driven animation moves the socket.
        m_7200_().m_6973_(entity, 0.0F, 0.0F, entity.f_19797_ + partialTicks, 0.0F, 0.0F);
        PoseStack poseStack = new PoseStack();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyYaw));
        float scale = m_7200_().scale();
        // Negative X and Y scale plus the -1.501 shift mirror the model into entity space, as the
        // vanilla living-entity renderer does.
        poseStack.m_85841_(-scale, -scale, scale);
        poseStack.m_252880_(0.0F, -1.501F, 0.0F);
        m_7200_().applyEyeSocket(poseStack);
        Vector3f eye = new Vector3f();
        // Transforming the zero vector gives the socket's offset from the entity's feet.
        poseStack.m_85850_().m_252922_().transformPosition(eye);
        return new Vec3(
                net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_()) + eye.x,
                net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_()) + eye.y,
                net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_()) + eye.z);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTicks, PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        // The lock chain is drawn before the portal check, so it appears on portal-exit frames
        // too.
        SageTowerLockChain.renderGolem(entity, partialTicks, poseStack, bufferSource);
        CompoundTag projection = entity.transitProjection();
        if (entity.portalExiting() && projection.m_128403_("Gate")
                && SageStatuePortalPresentation.hasVisual(projection.m_128342_("Gate"))) {
            // The gate point is first made relative to the interpolated entity position, then
            // moved into the current pose space, so the plane and the vertices share one space.
            org.joml.Vector3f point = new org.joml.Vector3f(
                    (float) (projection.m_128459_("X")
                            - net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19790_, entity.m_20185_())),
                    (float) (projection.m_128459_("Y")
                            - net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19791_, entity.m_20186_())),
                    (float) (projection.m_128459_("Z")
                            - net.minecraft.util.Mth.m_14139_(partialTicks, entity.f_19792_, entity.m_20189_())));
            poseStack.m_85850_().m_252922_().transformPosition(point);
            double yaw = projection.m_128459_("Yaw");
            // The normal is (sin yaw, 0, cos yaw): yaw 0 faces +Z and yaw π/2 faces +X. It is then
            // carried through the normal matrix and renormalized.
            org.joml.Vector3f normal = new org.joml.Vector3f((float) Math.sin(yaw), 0.0F, (float) Math.cos(yaw));
            poseStack.m_85850_().m_252943_().transform(normal).normalize();
            // The plane distance is normal·point, so points on the gate satisfy n·p = d.
            SageDoorClipper.Plane plane = new SageDoorClipper.Plane(
                    normal.x, normal.y, normal.z, normal.dot(point));
            // Zeroed for the exit frame; the 0.4F reset below is needed because this field
            // persists across every statue this instance draws.
            this.f_114477_ = 0.0F;
            super.m_7392_(entity, entityYaw, partialTicks, poseStack,
                    new SagePortalBuffers(bufferSource, plane), packedLight);
            return;
        }
        this.f_114477_ = 0.4F;
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    protected float m_6441_(T statue) {
        return 0.0F;
    }

    @Override
    protected void m_7546_(T statue, PoseStack poseStack, float partialTicks) {
        // Scale here is uniform. golemEyeSocket and renderAfterimage apply the scale together with
        // the mirror, because they build their own stacks.
        float scale = m_7200_().scale();
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public ResourceLocation m_5478_(T statue) {
        // Always looks up the phase-two set (amethyst paths) with walking false, whatever the
        // statue's current phase.
        return StatueSkinTextures.get(statue.role(), statue.skin(), true, false).body();
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // A defense-linked golem stays rendered when the frustum sees the union of its box and its
        // sage's box, grown by 1 block, even if the golem itself is off screen.
        if (entity.role() == StatueRole.GOLEM && entity.getTrueOwner() instanceof SageEntity sage
                && sage.hasGolemDefenseLink(entity.m_20148_())
                && frustum.m_113029_(entity.m_6921_().m_82367_(sage.m_20191_()).m_82400_(1.0D))) {
            return true;
        }
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    /**
     * Draws with no entity, using only skin and yaw, through a translucent body type. The colour
     * is a fixed 0.62/0.34/1.0 tint, and alpha is 0.6 times the fade clamped to 0..1, so fade 0.5
     * gives 0.3 and fade 2 gives 0.6. The finally block keeps the pose stack balanced even if
     * drawing throws.
     */
    public void renderAfterimage(StatueSkin skin, float yaw, PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight, float fade) {
        poseStack.m_85836_();
        try {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            float scale = afterimageModel.scale();
            poseStack.m_85841_(-scale, -scale, scale);
            poseStack.m_252880_(0.0F, -1.501F, 0.0F);
            afterimageModel.m_7695_(poseStack, bufferSource.m_6299_(
                    RenderType.m_110470_(StatueSkinTextures.get(role, skin, true, false).body())),
                    packedLight, OverlayTexture.f_118083_, 0.62F, 0.34F, 1.0F,
                    0.6F * net.minecraft.util.Mth.m_14036_(fade, 0.0F, 1.0F));
        } finally {
            poseStack.m_85849_();
        }
    }

    /**
     * The switch covers every role, so a new role fails to compile until it is mapped; cavalry
     * uses the sage cavalry mounted layer.
     */
    public static ModelLayerLocation layer(StatueRole role) {
        return switch (role) {
            case SPEARMAN -> ModModelLayers.STATUE_SPEARMAN;
            case SHIELD_GUARD -> ModModelLayers.STATUE_SHIELD_GUARD;
            case ARCHER -> ModModelLayers.STATUE_ARCHER;
            case GOLEM -> ModModelLayers.STATUE_GOLEM;
            case CAVALRY -> ModModelLayers.SAGE_CAVALRY_MOUNTED;
        };
    }

    /**
     * Builds textures/entity/statue/<registryPath>.png, or the _glow variant, independent of
     * skins, unlike StatueSkinTextures.
     */
    public static ResourceLocation texture(StatueRole role, boolean glow) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/entity/statue/" + role.registryPath() + (glow ? "_glow" : "") + ".png");
    }
}
