/*
 * Shows a client-side charge-up effect around sages preparing a burrowing or corruption ray. Each
 * render pass finds up to eight nearby preparing sages. After particles, it keeps one effect
 * instance per sage in FLOWS, restarting, updating or stopping it; after the level, it draws their
 * charge points in one batch. A separate lowest-priority handler renders a screen pressure effect
 * for the nearest caster. owner ties these together: a level change, logout, or a tracked entity
 * leaving the level stops the matching flows.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.asset.gfbs.GfbsVisualAssetService;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateCharge;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateClient;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateComposition;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateImpact;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectDefinition;
import com.renvivel.goeticlegacy.client.visual.runtime.EffectInstance;
import com.renvivel.goeticlegacy.client.visual.runtime.GalesWakeCutPreview;
import com.renvivel.goeticlegacy.client.visual.runtime.RuntimeParameters;
import com.renvivel.goeticlegacy.client.visual.runtime.VisualRuntimeBootstrap;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageSpellId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class SageCastPreparation {
	/**
	 * One running charge effect per sage cast. A null effect marks a cast whose start failed.
	 */
	private record Flow(long start, EffectDefinition definition, EffectInstance effect) {
		void close() { if (effect != null) effect.stop(); }
	}
	private static final Map<UUID, Flow> FLOWS = new HashMap<>();
	/**
	 * The level that FLOWS belongs to. When the current level differs, everything is cleared
	 * first.
	 */
	private static ClientLevel owner;
	private static final VisualVec3 PINK = new VisualVec3(1F, 0.48F, 0.92F);

	private SageCastPreparation() {}

	private static boolean chargeRay(SageSpellId spell) {
		return spell == SageSpellId.BURROWING_RAY || spell == SageSpellId.CORRUPTION_RAY;
	}

	/**
	 * A sage counts as preparing only while it is in combat and casting a charge ray, with now in
	 * [action start, release) and before action end. A negative start counts as no action.
	 */
	private static boolean preparing(SageEntity sage, double now) {
		return sage.m_6084_() && !sage.m_213877_() && !sage.m_20145_() && sage.isCombatPhase()
			&& chargeRay(sage.currentSpell()) && sage.castReleaseGameTime() > now
			&& sage.actionStartGameTime() >= 0L && now >= sage.actionStartGameTime()
			&& sage.actionEndGameTime() > now;
	}

	// At most eight preparing sages within 48 blocks of the camera, nearest first.
	private static List<SageEntity> nearby(double now, Vec3 camera) {
		if (owner == null) return List.of();
		var result = new ArrayList<SageEntity>();
		for (var entity : owner.m_104735_())
			if (entity instanceof SageEntity sage && preparing(sage, now) && sage.m_20182_().m_82557_(camera) < 2304D) result.add(sage);
		result.sort(Comparator.comparingDouble(sage -> sage.m_20182_().m_82557_(camera)));
		// Returns a view of the sorted list, trimmed to eight.
		return result.subList(0, Math.min(8, result.size()));
	}

	/**
	 * Facing from the interpolated yaw in degrees: yaw 0 gives (0,0,1), and yaw 90 gives (-1,0,0).
	 */
	private static Vec3 forward(SageEntity sage, float partial) {
		double yaw = Mth.m_14189_(partial, sage.f_20884_, sage.f_20883_) * Math.PI / 180D;
		return new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));
	}

	private static Vec3 anchor(SageEntity sage, float partial) {
		// The anchor sits 0.22 blocks in front of the interpolated position and 1.25 blocks up.
		return sage.m_20318_(partial).m_82549_(forward(sage, partial).m_82490_(0.22D)).m_82520_(0D, 1.25D, 0D);
	}

	// Cast progress from action start to release, mapped onto 0..3.
	private static double age(SageEntity sage, double now) {
		// For example, start 100, release 160 and now 130 give 30*3/60 = 1.5. preparing keeps now
		// below release, so the value stays under 3.
		return (now - sage.actionStartGameTime()) * 3D / (sage.castReleaseGameTime() - sage.actionStartGameTime());
	}

	/**
	 * Runs for every stage but acts at only two. now is fractional game time, including the
	 * partial tick.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void render(RenderLevelStageEvent event) {
		var mc = Minecraft.m_91087_();
		// Switching levels stops every flow from the old level before anything else happens.
		if (owner != mc.f_91073_) { clear(); owner = mc.f_91073_; }
		if (owner == null || mc.m_91265_() != null || MirrorReflectionRenderer.isCapturing()) return;
		var stage = event.getStage();
		if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES && stage != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		double now = owner.m_46467_() + event.getPartialTick();
		var casters = nearby(now, event.getCamera().m_90583_());
		// This stage only manages effect instances; the charge points are drawn at AFTER_LEVEL.
		if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
			var seen = new HashSet<UUID>();
			var definition = GalesWakeUltimateCharge.coarseDefinition();
			for (SageEntity sage : casters) {
				// Marks the sage as present so its flow survives the sweep after the loop.
				seen.add(sage.m_20148_());
				Flow flow = FLOWS.get(sage.m_20148_());
				// Restart the flow when the cast, the definition or the effect itself changed.
				if (flow != null
					&& (flow.start() != sage.actionStartGameTime() || flow.definition() != definition
						|| flow.effect() != null && flow.effect().isStopped())) {
					flow.close();
					FLOWS.remove(sage.m_20148_());
					flow = null;
				}
				// Checked after a stale flow is closed, so a missing definition or inactive
				// runtime still stops old effects but starts no new ones.
				if (definition == null || !VisualRuntimeBootstrap.productionActive()) continue;
				if (flow == null) {
					try {
						var input = new RuntimeParameters().scalar("seed", 0.37F).vector("jadeTint", PINK);
						// The lifetime spans start to release plus two ticks, for example 62 ticks
						// for a 60-tick charge.
						var effect = EffectInstance.start(
							GfbsVisualAssetService.runtime().world(), owner, sage.actionStartGameTime(), definition,
							input, (int) (sage.castReleaseGameTime() - sage.actionStartGameTime()) + 2
						);
						flow = new Flow(sage.actionStartGameTime(), definition, effect);
						FLOWS.put(sage.m_20148_(), flow);
					} catch (RuntimeException failure) {
						// Remember the failure so this cast is not retried every frame.
						FLOWS.put(sage.m_20148_(), new Flow(sage.actionStartGameTime(), definition, null));
						LogUtils.getLogger().warn("Sage charge flow unavailable for this cast", failure);
						continue;
					}
				}
				// A remembered failure skips updates until the cast start or the definition
				// changes.
				if (flow.effect() == null) continue;
				var look = forward(sage, event.getPartialTick());
				// Re-aims the effect every frame: yaw from atan2 of the reversed facing, scale
				// 2.5, and orbClock set to the 0..3 cast progress.
				flow.effect().parameters()
					.transform(VisualTransform.at(anchor(sage, event.getPartialTick())).withRotation(
						new Quaternionf().rotationY((float) Math.atan2(-look.f_82479_, -look.f_82481_))
					).withScale(2.5F))
					.scalar("orbClock", (float) age(sage, now));
			}
			// Any flow whose sage dropped out of the nearby set is stopped and removed. This
			// covers distance, the cap of eight, or no longer preparing.
			FLOWS.entrySet().removeIf(entry -> {
				if (seen.contains(entry.getKey())) return false;
				entry.getValue().close();
				return true;
			});
		} else {
			// Skips setting render state when the batch would be empty.
			if (casters.isEmpty()) return;
			try (EffectRenderState state = new EffectRenderState()) {
				RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
				// The model-view holds only the camera rotation, with yaw offset by 180 degrees;
				// the camera position is passed to drawChargePoints separately.
				RenderSystem.getModelViewMatrix().set(new Matrix4f()
					.rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
					.rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180F)));
				// The points test against depth without writing it, and both faces are shown.
				RenderSystem.enableDepthTest();
				RenderSystem.depthMask(false);
				RenderSystem.disableCull();
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				RenderSystem.setShader(GameRenderer::m_172811_);
				// All casters share one buffer, uploaded in a single draw after the loop.
				var buffer = Tesselator.m_85913_().m_85915_();
				buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
				for (SageEntity sage : casters)
					GalesWakeUltimateCharge.drawChargePoints(buffer, anchor(sage, event.getPartialTick()),
						forward(sage, event.getPartialTick()), event.getCamera().m_90583_(), age(sage, now),
						2.5D, 0xFFB9EF);
				BufferUploader.m_231202_(buffer.m_231175_());
			}
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void standaloneScreen(RenderLevelStageEvent event) {
		// Draws the screen effect here only when the Gale's Wake client does not report owning the
		// world tail for the current level.
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL
			&& !GalesWakeUltimateClient.ownsWorldTail(Minecraft.m_91087_().f_91073_))
			renderScreen(event);
	}

	public static void renderScreen(RenderLevelStageEvent event) {
		var mc = Minecraft.m_91087_();
		// Requires the tracked level to still be current.
		if (owner == null || owner != mc.f_91073_ || mc.m_91265_() != null) return;
		double now = owner.m_46467_() + event.getPartialTick();
		SageEntity ray = nearby(now, event.getCamera().m_90583_()).stream()
			.filter(sage -> chargeRay(sage.currentSpell()))
			.findFirst().orElse(null);
		// Reports whether a caster exists on every call that gets this far, including calls that
		// return on the next line.
		GalesWakeUltimateComposition.releaseIfIdle(ray != null);
		// Skipped when the cut preview has already displaced colour this frame.
		if (ray == null || GalesWakeCutPreview.spatialColorDisplacedThisFrame()) return;
		float clock = (float) age(ray, now);
		// Pressure comes from the 0..3 clock scaled by the client's screen effect scale, and is
		// rendered at the caster's anchor.
		var pressure = GalesWakeUltimateImpact.evaluateCharge(clock, GalesWakeUltimateClient.screenEffectScale());
		GalesWakeUltimateComposition.renderPressure(
			event, anchor(ray, event.getPartialTick()), 1.45F, pressure.airPressure(), pressure.chargeProgress(),
			pressure.pressurePhase());
	}

	@SubscribeEvent
	public static void leave(EntityLeaveLevelEvent event) {
		// Events from other levels are ignored; only the leaving entity's flow is stopped.
		if (event.getLevel() != owner) return;
		var flow = FLOWS.remove(event.getEntity().m_20148_());
		if (flow != null) flow.close();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }

	/**
	 * Stops every effect before dropping the map and level, then reports no caster to the
	 * composition.
	 */
	public static void clear() {
		FLOWS.values().forEach(Flow::close);
		FLOWS.clear();
		owner = null;
		GalesWakeUltimateComposition.releaseIfIdle(false);
	}
}
