/*
 * Draws the Sage mob with three models: the main one, an afterimage model posed once for blinks,
 * and a clone model that is reposed on each call from live entity state. When a portal anchor
 * exists, m_7392_ builds a clipping plane, hands it to the main model and wraps the buffers in
 * SagePortalBuffers, then shifts the pose along the portal's facing by the action's displacement.
 * The plane and cloth frame are cleared in a finally block. In phase two, transition or death
 * presentation, a SageMaterialVisuals replacement brackets the parent call and the extra layer
 * draws material, death and seal visuals; otherwise the layer only submits crystals, and the
 * culling test is widened for those same states.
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

public final class SageRenderer
		extends MobRenderer<SageEntity, SageModel<SageEntity>> {
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"goeticlegacy", "textures/entity/sage/geomancer.png");
	private static final ResourceLocation EYES = ResourceLocation.fromNamespaceAndPath(
			"goeticlegacy", "textures/entity/sage/geomancer_eyes.png");
	/**
	 * Posed once by applyBlinkAfterimage in the constructor and never reposed here, so blink
	 * afterimages share no pose state with the main model.
	 */
	private final SageModel<SageEntity> afterimageModel;
	/**
	 * Reposed on every renderCloneAfterimage call from the entity's interpolated angles and walk
	 * animation, then handed to SageProjectionRenderer.rememberAfterimage.
	 */
	private final SageModel<SageEntity> cloneModel;

	/**
	 * All three models come from the same SAGE layer; 0.65 is the value m_7392_ restores to
	 * f_114477_ when no portal plane is active.
	 */
	public SageRenderer(EntityRendererProvider.Context context) {
		super(context, new SageModel<>(context.m_174023_(ModModelLayers.SAGE)), 0.65F);
		afterimageModel = new SageModel<>(context.m_174023_(ModModelLayers.SAGE));
		cloneModel = new SageModel<>(context.m_174023_(ModModelLayers.SAGE));
		afterimageModel.disableClothSimulation();
		cloneModel.disableClothSimulation();
		afterimageModel.applyBlinkAfterimage();
		// Extra layer run inside the parent pass. Nothing is drawn while m_20145_ holds, and
		// outside phase two, transition and death presentation only the crystals are submitted.
		m_115326_(new RenderLayer<>(this) {
			@Override
			public void m_6494_(
					PoseStack poses,
					MultiBufferSource buffers,
					int light,
					SageEntity entity,
					float swing,
					float amount,
					float partial,
					float age,
					float yaw,
					float pitch) {
				boolean transition = entity.currentPhase() == SagePhase.TRANSITION;
				if (entity.m_20145_()) {
					return;
				}
				// Seconds from world game time plus the partial tick, e.g. game time 200 with
				// partial 0.5 gives 10.025.
				float time = (entity.m_9236_().m_46467_() + partial) / 20F;
				if (entity.currentPhase() != SagePhase.PHASE_TWO_PLACEHOLDER
						&& !entity.deathPresentationActive() && !transition) {
					SageMaterialVisuals.submitCrystals(m_117386_(), poses, time);
					return;
				}
				// Both ages are in seconds, with -1 meaning the state is not active.
				float transitionAge = transition
						? (entity.actionAgeTicks() + partial) / 20F : -1F;
				float deathAge = entity.deathPresentationActive()
						? entity.deathPresentationAge(partial) / 20F : -1F;
				// The fourth argument carries the death age while dying, -2 while waiting for the
				// final hit, and -1 otherwise. When submit returns false the layer falls back to
				// the base texture, plus the eyes texture unless in transition.
				if (!SageMaterialVisuals.submit(
						m_117386_(), poses, time,
						entity.deathPresentationActive()
								? deathAge
								: entity.waitingForFinalHit() ? -2F : -1F,
						transitionAge)) {
					m_117386_().m_7695_(
							poses,
							buffers.m_6299_(RenderType.m_110452_(TEXTURE)),
							light, LivingEntityRenderer.m_115338_(entity, 0F),
							1F, 1F, 1F, 1F);
					if (!transition) {
						m_117386_().m_7695_(
								poses,
								buffers.m_6299_(RenderType.m_110488_(EYES)),
								15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
					}
				}
				// Death presentation draws its own effect with the interpolated body yaw and skips
				// the head seal entirely.
				if (entity.deathPresentationActive()) {
					SageMaterialVisuals.submitDeath(
							m_117386_(), poses, deathAge,
							Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_));
					return;
				}
				// The head seal pose is pushed and always popped in finally, so the parent pass
				// gets the stack back as it left it.
				poses.m_85836_();
				try {
					m_117386_().applyHeadSealPose(poses);
					// The head matrix is copied first, then the seal pose is popped and a fresh
					// entry pushed, so the transition seal starts from the plain body pose while
					// still receiving the head transform; the finally pop balances the new push.
					if (transition) {
						Matrix4f head = new Matrix4f(poses.m_85850_().m_252922_());
						poses.m_85849_();
						poses.m_85836_();
						SageMaterialVisuals.submitTransitionSeal(
								poses, head, m_117386_().bodyCentre(poses), time, transitionAge);
					} else {
						// The last argument is the finale age in seconds, or -1 when no finale is
						// active.
						SageMaterialVisuals.submitHeadSeal(
								poses, time, 0.23F,
								entity.finaleActive()
										? (entity.actionAgeTicks() + partial) / 20F : -1F);
					}
				} finally {
					poses.m_85849_();
				}
			}
		});
	}

	/**
	 * Order matters: the plane is computed from the pose stack before the portal offset is pushed,
	 * and the model receives the plane before the parent draws. The finally block clears the plane
	 * and finishes the cloth frame even if drawing throws.
	 */
	@Override
	public void m_7392_(
			SageEntity entity,
			float yaw,
			float partialTick,
			PoseStack poses,
			MultiBufferSource buffers,
			int light) {
		Vec3 anchor = SagePortalPresentation.portalAnchor(entity);
		SageDoorClipper.Plane plane = anchor == null ? null
				: doorwayPlane(entity, partialTick, poses, anchor);
		// Zero while a portal plane is active, 0.65 otherwise.
		f_114477_ = plane == null ? 0.65F : 0;
		f_115290_.setDoorwayPlane(plane);
		poses.m_85836_();
		try {
			// Shift along the portal's facing: yaw 0 gives (0, 0, travel) and yaw 90 gives
			// (-travel, 0, 0).
			if (plane != null) {
				double travel = SageMobilityPose.portalDisplacement(
						entity.currentAction(), entity.actionAgeTicks(), partialTick);
				double angle = Math.toRadians(
						SagePortalPresentation.portalYaw(entity));
				poses.m_85837_(-Math.sin(angle) * travel, 0,
						Math.cos(angle) * travel);
			}
			// Same three states the layer and the culling test check. Replacement begins only when
			// they hold and ends in the inner finally, so an exception cannot leave it open.
			boolean phaseTwoMaterial =
					entity.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
							|| entity.deathPresentationActive()
							|| entity.currentPhase() == SagePhase.TRANSITION;
			if (phaseTwoMaterial) {
				SageMaterialVisuals.beginReplacement();
			}
			try {
				// With a plane, every buffer request goes through SagePortalBuffers using that
				// plane.
				super.m_7392_(
						entity, yaw, partialTick, poses,
						plane == null ? buffers
								: new SagePortalBuffers(buffers, plane),
						light);
			} finally {
				if (phaseTwoMaterial) {
					SageMaterialVisuals.endReplacement();
				}
			}
		} finally {
			poses.m_85849_();
			f_115290_.setDoorwayPlane(null);
			f_115290_.finishClothFrame();
		}
	}

	/**
	 * During death presentation or while awaiting the final hit, only a rotation of 180 - yaw is
	 * applied and the parent is skipped. At a portal, the portal's yaw replaces the passed yaw.
	 */
	@Override
	protected void m_7523_(
			SageEntity entity,
			PoseStack poses,
			float age,
			float yaw,
			float partialTick) {
		if (entity.deathPresentationActive() || entity.waitingForFinalHit()) {
			poses.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
			return;
		}
		super.m_7523_(
				entity, poses, age,
				SagePortalPresentation.portalAnchor(entity) == null
						? yaw : SagePortalPresentation.portalYaw(entity),
				partialTick);
	}

	/**
	 * Offset from the interpolated entity position to the anchor, e.g. anchor x 10.5 with entity x
	 * 10.0 gives 0.5; it then delegates using the portal's yaw.
	 */
	static SageDoorClipper.Plane doorwayPlane(
			SageEntity entity,
			float partialTick,
			PoseStack poses,
			Vec3 anchor) {
		Vector3f point = new Vector3f(
				(float) (anchor.f_82479_ - Mth.m_14139_(
						partialTick, entity.f_19790_, entity.m_20185_())),
				(float) (anchor.f_82480_ - Mth.m_14139_(
						partialTick, entity.f_19791_, entity.m_20186_())),
				(float) (anchor.f_82481_ - Mth.m_14139_(
						partialTick, entity.f_19792_, entity.m_20189_())));
		return doorwayPlane(
				poses, point, SagePortalPresentation.portalYaw(entity));
	}

	/**
	 * The normal is the horizontal facing of yaw, (-sin, 0, cos), carried through the pose's
	 * normal matrix and renormalised. The fourth value is normal·point after point is moved into
	 * pose space. The point argument is overwritten in place.
	 */
	static SageDoorClipper.Plane doorwayPlane(
			PoseStack poses,
			Vector3f point,
			float yaw) {
		poses.m_85850_().m_252922_().transformPosition(point);
		double angle = Math.toRadians(yaw);
		Vector3f normal = new Vector3f(
				-(float) Math.sin(angle), 0F, (float) Math.cos(angle));
		poses.m_85850_().m_252943_().transform(normal).normalize();
		return new SageDoorClipper.Plane(
				normal.x, normal.y, normal.z, normal.dot(point));
	}

	/**
	 * Rotates by 180 - yaw, flips x and y and drops by 1.501, then draws with tint (0.62, 0.34,
	 * 1). Alpha is 0.62 times fade clamped to [0, 1], so fade 0.5 gives 0.31.
	 */
	public void renderBlinkAfterimage(
			float yaw, PoseStack poses,
			MultiBufferSource buffers, int light, float fade) {
		poses.m_85836_();
		try {
			poses.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
			poses.m_85841_(-1, -1, 1);
			poses.m_252880_(0, -1.501F, 0);
			afterimageModel.m_7695_(
					poses, buffers.m_6299_(RenderType.m_110470_(TEXTURE)), light,
					OverlayTexture.f_118083_, 0.62F, 0.34F, 1F,
					0.62F * Mth.m_14036_(fade, 0F, 1F));
		} finally {
			poses.m_85849_();
		}
	}

	/**
	 * Reposes cloneModel from interpolated body yaw, head yaw, pitch and walk animation, then
	 * draws it like the blink afterimage. At a portal the pose shifts by the same displacement as
	 * m_7392_ and the body yaw becomes the portal's yaw. That offset, the yaw, alpha and expiry
	 * are recorded with SageProjectionRenderer under tailId.
	 */
	public void renderCloneAfterimage(
			SageEntity entity,
			float partialTick,
			PoseStack poses,
			MultiBufferSource buffers,
			int light,
			float fade,
			UUID tailId,
			Vec3 position,
			double now,
			long expires) {
		float bodyYaw = Mth.m_14189_(
				partialTick, entity.f_20884_, entity.f_20883_);
		float headYaw = Mth.m_14189_(
				partialTick, entity.f_20886_, entity.f_20885_);
		float pitch = Mth.m_14179_(
				partialTick, entity.f_19860_, entity.m_146909_());
		float walk = entity.f_267362_.m_267590_(partialTick);
		float speed = entity.f_267362_.m_267711_(partialTick);
		cloneModel.m_6839_(entity, walk, speed, partialTick);
		// Head angle is passed relative to body yaw.
		cloneModel.m_6973_(
				entity, walk, speed, entity.f_19797_ + partialTick,
				Mth.m_14177_(headYaw - bodyYaw), pitch);
		poses.m_85836_();
		try {
			// Stays zero unless the portal shift applies, so the recorded offset matches the
			// translation actually pushed.
			Vec3 travelOffset = Vec3.f_82478_;
			if (SagePortalPresentation.portalAnchor(entity) != null) {
				double travel = SageMobilityPose.portalDisplacement(
						entity.currentAction(), entity.actionAgeTicks(), partialTick);
				double angle = Math.toRadians(
						SagePortalPresentation.portalYaw(entity));
				poses.m_85837_(-Math.sin(angle) * travel, 0,
						Math.cos(angle) * travel);
				travelOffset = new Vec3(
						-Math.sin(angle) * travel, 0, Math.cos(angle) * travel);
				bodyYaw = SagePortalPresentation.portalYaw(entity);
			}
			poses.m_252781_(Axis.f_252436_.m_252977_(180F - bodyYaw));
			poses.m_85841_(-1, -1, 1);
			poses.m_85837_(0, -1.501, 0);
			cloneModel.m_7695_(
					poses, buffers.m_6299_(RenderType.m_110470_(TEXTURE)), light,
					OverlayTexture.f_118083_, 0.62F, 0.34F, 1F,
					0.62F * Mth.m_14036_(fade, 0F, 1F));
			SageProjectionRenderer.rememberAfterimage(
					tailId, cloneModel, position, bodyYaw, travelOffset, light,
					0.62F * Mth.m_14036_(fade, 0F, 1F), now, expires);
		} finally {
			poses.m_85849_();
		}
	}

	@Override
	public ResourceLocation m_5478_(SageEntity entity) {
		return TEXTURE;
	}

	/**
	 * Besides the parent's test, phase two, transition and death presentation also pass when
	 * m_6000_ holds and the bounding box is in the frustum after growing by 14 for death, 9 for
	 * finale, 3 for transition, or 1 otherwise. Death is checked first, so it takes the 14 even
	 * during a finale.
	 */
	@Override
	public boolean m_5523_(
			SageEntity entity,
			Frustum frustum,
			double x,
			double y,
			double z) {
		return super.m_5523_(entity, frustum, x, y, z)
				|| (entity.currentPhase() == SagePhase.PHASE_TWO_PLACEHOLDER
						|| entity.deathPresentationActive()
						|| entity.currentPhase() == SagePhase.TRANSITION)
						&& entity.m_6000_(x, y, z) && frustum.m_113029_(
								entity.m_20191_().m_82400_(
										entity.deathPresentationActive() ? 14
												: entity.finaleActive() ? 9
														: entity.currentPhase()
																== SagePhase.TRANSITION
																? 3 : 1));
	}
}
