/*
 * Renders statue mobs of one StatueRole per renderer instance, choosing the model layer by role,
 * scaling by the model's own scale and taking textures from StatueSkinTextures. An extra layer
 * adds glow and eyes passes or phase-two visuals, golem claw visuals, and orb charge particles at
 * the bow socket for archers charging or releasing. When a statue exits through a portal gate that
 * has a visual, the parent pass runs with buffers clipped by a plane built from the transit data.
 * Golems linked to their Sage owner stay visible while the box spanning both is in view.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.ModModelLayers;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.client.visual.nihilmark.NihilDeathVisuals;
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

public final class StatueRenderer<T extends StatueEntity>
		extends MobRenderer<T, StatueModel<T>> {
	/**
	 * Fixed at construction; it picks the model layer, the textures and which optional visuals
	 * run.
	 */
	private final StatueRole role;
	/**
	 * Posed once with applyStaticPose and used only for afterimages.
	 */
	private final StatueModel<T> afterimageModel;
	/**
	 * Built only for golems; the layer treats a non-null value as the signal to draw claw visuals.
	 */
	private final StatueModel<T> clawSampleModel;

	public StatueRenderer(
			EntityRendererProvider.Context context,
			StatueRole role) {
		// 0.4 is the value m_7392_ restores to f_114477_ when no portal clipping applies.
		super(
				context,
				new StatueModel<>(context.m_174023_(layer(role)), role),
				0.4F);
		this.role = role;
		afterimageModel = new StatueModel<>(context.m_174023_(layer(role)), role);
		afterimageModel.applyStaticPose();
		clawSampleModel = role == StatueRole.GOLEM
				? new StatueModel<>(context.m_174023_(layer(role)), role)
				: null;
		m_115326_(new RenderLayer<>(this) {
			@Override
			public void m_6494_(
					PoseStack poses,
					MultiBufferSource buffers,
					int light,
					T entity,
					float swing,
					float amount,
					float partial,
					float age,
					float yaw,
					float pitch) {
				// A latched death visual suppresses the whole layer.
				if (NihilDeathVisuals.latched(entity)) {
					return;
				}
				// StatuePhaseTwoVisuals.submit runs only when phase two, glow and visibility all
				// hold. If it returns false, the ordinary glow and eyes passes below run instead.
				boolean phaseTwo = entity.phaseTwo()
						&& entity.glowEnabled() && !entity.m_20145_()
						&& StatuePhaseTwoVisuals.submit(
						entity, m_117386_(), poses, buffers, swing,
						amount, partial);
				if (entity.glowEnabled() && !entity.m_20145_() && !phaseTwo) {
					StatueSkinTextures.Set textures = StatueSkinTextures.get(
							role, entity.skin(), true, false);
					m_117386_().m_7695_(
							poses, buffers.m_6299_(RenderType.m_110488_(textures.glow())),
							15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
					m_117386_().m_7695_(
							poses, buffers.m_6299_(RenderType.m_110488_(textures.eyes())),
							15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
				}
				if (clawSampleModel != null) {
					GolemClawVisuals.render(
							entity, partial, poses, buffers, clawSampleModel);
				}
				// Particles are drawn only for a visible, glowing archer in RANGED_CHARGE or
				// RANGED_RELEASE. Because && binds tighter than ||, the two state tests form one
				// clause.
				if (role != StatueRole.ARCHER || entity.m_20145_()
						|| !entity.glowEnabled()
						|| entity.state() != StatueEntityState.RANGED_CHARGE
						&& entity.state() != StatueEntityState.RANGED_RELEASE) {
					return;
				}
				// Skipped beyond 1024 from the camera position; the same distance value is
				// forwarded to the particle pass.
				double distance = entity.m_20238_(Minecraft.m_91087_()
						.f_91063_.m_109153_().m_90583_());
				if (distance > 1024D) {
					return;
				}
				float ticks = entity.actionAgeTicks() + partial;
				boolean releasing = entity.state()
						== StatueEntityState.RANGED_RELEASE;
				// Release fades the charge over 6 ticks: 3 ticks in gives 0.5, and 6 or more gives
				// 0. Charging passes the age unchanged, while release pins it at 20.
				float remaining = releasing
						? Math.max(0F, 1F - ticks / 6F) : 1F;
				poses.m_85836_();
				m_117386_().applyBowSocket(poses);
				OrbChargeItemPass.submitParticles(
						entity.m_20148_(), poses, releasing ? 20F : ticks,
						20, remaining, distance);
				poses.m_85849_();
			}
		});
	}

	/**
	 * Non-golems return m_20299_ directly. For golems the model is animated with zero limb and
	 * head inputs, then a fresh stack gets the same yaw, flip, scale and 1.501 drop used for
	 * drawing before applyEyeSocket. The origin of that pose, added to the interpolated position,
	 * is the result.
	 */
	public Vec3 golemEyeSocket(T entity, float partial) {
		if (entity.role() != StatueRole.GOLEM)
			return entity.m_20299_(partial);
		float bodyYaw = Mth.m_14189_(
				partial, entity.f_20884_, entity.f_20883_);
		m_7200_().m_6973_(
				entity, 0, 0, entity.f_19797_ + partial, 0, 0);
		PoseStack local = new PoseStack();
		local.m_252781_(Axis.f_252436_.m_252977_(180F - bodyYaw));
		float scale = m_7200_().scale();
		local.m_85841_(-scale, -scale, scale);
		local.m_252880_(0, -1.501F, 0);
		m_7200_().applyEyeSocket(local);
		Vector3f point = new Vector3f();
		local.m_85850_().m_252922_().transformPosition(point);
		return new Vec3(
				Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()) + point.x,
				Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()) + point.y,
				Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()) + point.z);
	}

	/**
	 * SageTowerLockChain is drawn for every statue first. Clipping applies only when the statue is
	 * exiting a portal and the Gate UUID has a visual. The tag's Yaw is used directly as radians,
	 * with normal (sin, 0, cos), and the plane offset is normal·point in pose space.
	 */
	@Override
	public void m_7392_(
			T entity,
			float yaw,
			float partial,
			PoseStack poses,
			MultiBufferSource buffers,
			int light) {
		SageTowerLockChain.renderGolem(entity, partial, poses, buffers);
		CompoundTag data = entity.transitProjection();
		if (entity.portalExiting() && data.m_128403_("Gate")
				&& SageStatuePortalPresentation.hasVisual(data.m_128342_("Gate"))) {
			Vector3f point = new Vector3f(
					(float) (data.m_128459_("X") - Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_())),
					(float) (data.m_128459_("Y") - Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_())),
					(float) (data.m_128459_("Z") - Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_())));
			poses.m_85850_().m_252922_().transformPosition(point);
			double angle = data.m_128459_("Yaw");
			Vector3f normal = new Vector3f((float) Math.sin(angle), 0F, (float) Math.cos(angle));
			poses.m_85850_().m_252943_().transform(normal).normalize();
			SageDoorClipper.Plane plane = new SageDoorClipper.Plane(
					normal.x, normal.y, normal.z, normal.dot(point));
			// Zero while clipped and 0.4 otherwise; it is set on every call because the field
			// persists on the renderer.
			f_114477_ = 0F;
			super.m_7392_(entity, yaw, partial, poses, new SagePortalBuffers(buffers, plane), light);
			return;
		}
		f_114477_ = 0.4F;
		super.m_7392_(entity, yaw, partial, poses, buffers, light);
	}

	/**
	 * A golem whose Sage owner reports a defense link to it stays visible whenever its box merged
	 * with the owner's, grown by 1, is in the frustum, even if the parent test would cull it.
	 */
	@Override
	public boolean m_5523_(
			T entity, Frustum frustum, double x, double y, double z) {
		if (entity.role() == StatueRole.GOLEM
				&& entity.getTrueOwner() instanceof SageEntity owner
				&& owner.hasGolemDefenseLink(entity.m_20148_())
				&& frustum.m_113029_(entity.m_6921_()
						.m_82367_(owner.m_20191_()).m_82400_(1)))
			return true;
		return super.m_5523_(entity, frustum, x, y, z);
	}

	/**
	 * Draws the static-posed model with the role's body texture for the given skin, using the same
	 * transform as golemEyeSocket. Alpha is 0.6 times fade clamped to [0, 1], e.g. fade 2 gives
	 * 0.6.
	 */
	public void renderAfterimage(
			StatueSkin skin, float yaw, PoseStack poses,
			MultiBufferSource buffers, int light, float fade) {
		poses.m_85836_();
		try {
			poses.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
			float scale = afterimageModel.scale();
			poses.m_85841_(-scale, -scale, scale);
			poses.m_252880_(0, -1.501F, 0);
			afterimageModel.m_7695_(
					poses,
					buffers.m_6299_(RenderType.m_110470_(
							StatueSkinTextures.get(role, skin, true, false).body())),
					light, OverlayTexture.f_118083_, 0.62F, 0.34F, 1F,
					0.6F * Mth.m_14036_(fade, 0F, 1F));
		} finally {
			poses.m_85849_();
		}
	}

	/**
	 * Each role maps to its own layer, and CAVALRY uses the Sage mounted cavalry layer. As a
	 * switch expression with no default, a new role needs a case here to compile.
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
	 * Builds the path from the role's registry path, e.g. glow true gives
	 * textures/entity/statue/<path>_glow.png.
	 */
	public static ResourceLocation texture(StatueRole role, boolean glow) {
		return ResourceLocation.fromNamespaceAndPath(
				"goeticlegacy",
				"textures/entity/statue/" + role.registryPath()
						+ (glow ? "_glow" : "") + ".png");
	}

	/**
	 * Scales the pose uniformly by the model's own scale.
	 */
	@Override
	protected void m_7546_(T entity, PoseStack poses, float partial) {
		float scale = m_7200_().scale();
		poses.m_85841_(scale, scale, scale);
	}

	@Override
	protected float m_6441_(T entity) {
		return 0F;
	}

	/**
	 * Uses the entity's own role and skin rather than the renderer's role field.
	 */
	@Override
	public ResourceLocation m_5478_(T entity) {
		return StatueSkinTextures.get(entity.role(), entity.skin(), true, false).body();
	}
}
